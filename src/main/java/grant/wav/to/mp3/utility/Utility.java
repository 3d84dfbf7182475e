/*
 * Two static helpers: a clock-style formatter for a count of seconds, and a renderer that draws
 * one line of text into a bitmap sized to fit it.
 */
package grant.wav.to.mp3.utility;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Locale;

public class Utility {
    /** 3725 seconds reads "01:02:05". */
    public static String formatSeconds(int seconds) {
        // Hours are not wrapped at 24 or 99, so 360000 seconds gives "100:00:00".
        return String.format(Locale.US, "%02d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60);
    }

    /** The text drawn in the given size and colour on a transparent bitmap just large enough for it. */
    public static Bitmap textToBitmap(String text, float textSize, int textColor) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(textSize);
        paint.setColor(textColor);
        paint.setTextAlign(Paint.Align.LEFT);
        // ascent is negative, so its negation is the distance from the top of the bitmap to the
        // baseline, which keeps the tallest glyphs inside.
        float baseline = -paint.ascent();
        // Sizes are rounded to the nearest pixel and kept at least 1, because createBitmap rejects
        // a zero width or height.
        int width = Math.max(1, (int) (paint.measureText(text) + 0.5f));
        int height = Math.max(1, (int) (baseline + paint.descent() + 0.5f));
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(image).drawText(text, 0, baseline, paint);
        return image;
    }
}
