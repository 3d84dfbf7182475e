package grant.wav.to.mp3.utility;

import android.content.Context;

import grant.wav.to.mp3.file.FileHelper;

import java.io.File;

public class FileUtility {

    /**
     * The last-modified date of a path, in the device's date format.
     */
    public static String getFileDate(Context context, String path) {
        return FileHelper.getFormattedDate(context, new File(path).lastModified());
    }
}
