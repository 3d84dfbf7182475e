package grant.wav.to.mp3.utility;

import android.os.Environment;

import java.io.File;

/**
 * The app's own folder on legacy devices, where its outputs go.
 */
public class FileManager {
    public static final String HOME = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "WavToMp3";

    public static void createDefaultFolder() {
        // Non-legacy devices write into the folder the user picks instead.
        if (DeviceInfo.isLegacyDevice()) {
            new File(HOME).mkdirs();
        }
    }
}
