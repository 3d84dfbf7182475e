package utils;

import android.graphics.Color;
import android.text.TextUtils;

public class AppUtils {

    /**
     * The colour of a string such as "#1a237e" or "navy", or -1 where there is none or it cannot
     * be read.
     */
    public static int parseColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return -1;
        }
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException ex) {
            return -1;
        }
    }
}
