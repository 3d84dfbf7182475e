// Stand-in for the phone's media store (authority "media"), which Robolectric lacks: it answers
// the audio table (content://media/external/audio/media and .../<id>) with one row per audio file
// found under Environment.getExternalStorageDirectory(), read afresh on every query.
// Not in the manifest: tests and the README's start register it with Robolectric.
package phone;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PhoneMediaStore extends ContentProvider {
    public static final String AUTHORITY = MediaStore.AUTHORITY;
    static final List<String> AUDIO = Arrays.asList("wav", "mp3", "m4a", "aac", "ogg", "flac", "amr");

    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.RELATIVE_PATH,
            MediaStore.Audio.Media.MIME_TYPE};

    // ids stay the same for a file as long as this provider lives
    private final Map<String, Long> ids = new HashMap<>();
    private final Map<Long, File> files = new HashMap<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized List<File> scan() {
        List<File> found = new ArrayList<>();
        walk(Environment.getExternalStorageDirectory(), found);
        for (File file : found) {
            if (!ids.containsKey(file.getAbsolutePath())) {
                // Ids count from 1 in the order files are first found and are kept only in memory,
                // unlike the real media store, whose ids persist in its database.
                long id = ids.size() + 1;
                ids.put(file.getAbsolutePath(), id);
                files.put(id, file);
            }
        }
        return found;
    }

    private static void walk(File folder, List<File> found) {
        File[] children = folder.listFiles();
        if (children == null) return;
        Arrays.sort(children);
        for (File child : children) {
            String name = child.getName();
            if (child.isDirectory()) walk(child, found);
            else if (AUDIO.contains(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT))) found.add(child);
        }
    }

    private File fileOf(Uri uri) {
        scan();
        File file = files.get(ContentUris.parseId(uri));
        return file != null && file.exists() ? file : null;
    }

    private static boolean isItem(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    /**
     * selection, selectionArgs and sortOrder are ignored, so every audio file comes back in walk
     * order, while the real media store filters and sorts by them.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        if (isItem(uri)) {
            File file = fileOf(uri);
            if (file != null) addRow(cursor, file);
        } else {
            for (File file : scan()) addRow(cursor, file);
        }
        return cursor;
    }

    private void addRow(MatrixCursor cursor, File file) {
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        String folder = file.getParentFile().getAbsolutePath();
        String[] columns = cursor.getColumnNames();
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i]) {
                case MediaStore.Audio.Media._ID: row[i] = ids.get(file.getAbsolutePath()); break;
                case MediaStore.Audio.Media.DISPLAY_NAME: row[i] = file.getName(); break;
                case MediaStore.Audio.Media.SIZE: row[i] = file.length(); break;
                case MediaStore.Audio.Media.DATE_MODIFIED: row[i] = file.lastModified() / 1000; break;
                case MediaStore.Audio.Media.RELATIVE_PATH:
                    row[i] = folder.equals(root) ? "" : folder.substring(root.length() + 1) + "/"; break;
                case MediaStore.Audio.Media.MIME_TYPE: row[i] = PhoneDocumentsProvider.mimeOf(file); break;
                default: row[i] = null;
            }
        }
        cursor.addRow(row);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(uri);
        if (file == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        File file = isItem(uri) ? fileOf(uri) : null;
        return file != null ? PhoneDocumentsProvider.mimeOf(file) : null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        File file = isItem(uri) ? fileOf(uri) : null;
        return file != null && file.delete() ? 1 : 0;
    }

    /**
     * Throws here and in update, while the real media store accepts inserts and updates of audio
     * rows.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
