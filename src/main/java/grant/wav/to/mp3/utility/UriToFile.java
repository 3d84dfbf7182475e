package grant.wav.to.mp3.utility;

import android.content.Context;
import android.net.Uri;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Copies a shared document into the app's cache so that code working with paths can use it.
 * FileHelper.clearUriCache removes the copies.
 */
public class UriToFile {

    public static File folder(Context context) {
        return new File(context.getCacheDir(), "uri");
    }

    /**
     * Returns the path of the copy, or null when the document cannot be read.
     */
    public static String copy(Context context, Uri uri, String name) {
        File copy = new File(folder(context), new File(name).getName());
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            FileUtils.copyInputStreamToFile(in, copy);
            return copy.getAbsolutePath();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
