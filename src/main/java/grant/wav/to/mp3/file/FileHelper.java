package grant.wav.to.mp3.file;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import androidx.documentfile.provider.DocumentFile;

import org.apache.commons.io.FileUtils;

import grant.wav.to.mp3.core.RequestUtility;
import grant.wav.to.mp3.model.Media;
import grant.wav.to.mp3.utility.UriToFile;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * File helpers for both kinds of entries: paths on legacy devices, content URIs on the others.
 */
public class FileHelper {
    public static final String MUSIC = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();

    /**
     * name + extension, or name(n) + extension with the first n not yet taken in the folder.
     */
    public static String generateFileNameLegacy(String folder, String name, String extension) {
        String file_name = name + extension;
        for (int n = 1; new File(folder, file_name).exists(); n++) {
            file_name = name + "(" + n + ")" + extension;
        }
        return file_name;
    }

    /** The same as generateFileNameLegacy, for a picked folder's documents. */
    public static String generateFileName(DocumentFile folder, String name, String extension) {
        String file_name = name + extension;
        for (int n = 1; folder.findFile(file_name) != null; n++) {
            file_name = name + "(" + n + ")" + extension;
        }
        return file_name;
    }

    /**
     * Copies a finished take into the picked folder (a tree URI string) as a new document named
     * like generateFileNameLegacy does, and returns its URI; null when the copy fails.
     */
    public static Uri copyRecordingToDirectory(Context context, String name, String extension, String source_path, String folder_uri) {
        try {
            DocumentFile folder = DocumentFile.fromTreeUri(context, Uri.parse(folder_uri));
            DocumentFile document = folder.createFile("audio/x-wav", generateFileName(folder, name, extension));
            try (OutputStream out = context.getContentResolver().openOutputStream(document.getUri())) {
                FileUtils.copyFile(new File(source_path), out);
            }
            return document.getUri();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static String getFileSize(String path) {
        return RequestUtility.getSize(new File(path).length());
    }

    public static String getFileSize(DocumentFile file) {
        return RequestUtility.getSize(file.length());
    }

    /**
     * Last-modified time in ms of a media store entry or a document; 0 when unknown.
     */
    public static long getLastModified(Context context, Uri uri) {
        if (!MediaStore.AUTHORITY.equals(uri.getAuthority())) {
            return DocumentFile.fromSingleUri(context, uri).lastModified();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATE_MODIFIED}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0) * 1000;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static String getDate(Context context, Uri uri) {
        return getFormattedDate(context, getLastModified(context, uri));
    }

    public static String getFormattedDate(Context context, long time) {
        return DateFormat.getDateFormat(context).format(new Date(time));
    }

    /**
     * The outputs come oldest first; this gives them newest first.
     */
    public static ArrayList<Media> reverseMediaList(Context context, List<Media> medias) {
        ArrayList<Media> reversed = new ArrayList<>(medias);
        Collections.reverse(reversed);
        return reversed;
    }

    /**
     * Makes a finished output known to the media store. Documents in a picked folder are already
     * known to it through their provider, so only paths are scanned.
     */
    public static void addFileToUserGallery(Context context, String path) {
        if (path != null && !path.startsWith(ContentResolver.SCHEME_CONTENT)) {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        }
    }

    public static void clearUriCache(Context context) {
        FileUtils.deleteQuietly(UriToFile.folder(context));
    }
}
