// Stand-in for the phone's documents provider (com.android.externalstorage.documents), which
// Robolectric lacks: the system file and folder pickers hand out its URIs. It serves the files
// under Environment.getExternalStorageDirectory() as documents with ids "primary:<relative path>".
// Not in the manifest: tests and the README's start register it with Robolectric.
package phone;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class PhoneDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS};

    /** The document URI of a file under external storage. */
    public static Uri documentUri(File file) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, idOf(file));
    }

    /** The tree URI of a folder under external storage, as the folder picker hands it back. */
    public static Uri treeUri(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, idOf(folder));
    }

    static File root() {
        return Environment.getExternalStorageDirectory();
    }

    static String idOf(File file) {
        String root = root().getAbsolutePath(), path = file.getAbsolutePath();
        return "primary:" + (path.equals(root) ? "" : path.substring(root.length() + 1));
    }

    static File fileOf(String id) {
        String relative = id.substring(id.indexOf(':') + 1);
        return relative.isEmpty() ? root() : new File(root(), relative);
    }

    static String mimeOf(File file) {
        if (file.isDirectory()) return Document.MIME_TYPE_DIR;
        String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String mime = ext.equals("wav") ? "audio/x-wav" : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime != null ? mime : "application/octet-stream";
    }

    static String documentId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // tree/<tree id>/document/<id>, tree/<tree id>/document/<id>/children, document/<id>
        if (segments.size() >= 4 && segments.get(2).equals("document")) return segments.get(3);
        return segments.get(1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Files are looked up and listed with no check that a document lies under the tree URI's root
     * or that the caller holds a grant for it, while the platform's DocumentsProvider throws
     * SecurityException in those cases.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File file = fileOf(documentId(uri));
        if (uri.getLastPathSegment().equals("children")) {
            File[] children = file.listFiles();
            if (children != null) for (File child : children) addRow(cursor, child);
        } else if (file.exists()) {
            addRow(cursor, file);
        }
        return cursor;
    }

    private void addRow(MatrixCursor cursor, File file) {
        String[] columns = cursor.getColumnNames();
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            switch (columns[i]) {
                case Document.COLUMN_DOCUMENT_ID: row[i] = idOf(file); break;
                case Document.COLUMN_DISPLAY_NAME: row[i] = file.getName(); break;
                case Document.COLUMN_SIZE: row[i] = file.isDirectory() ? null : file.length(); break;
                case Document.COLUMN_LAST_MODIFIED: row[i] = file.lastModified(); break;
                case Document.COLUMN_MIME_TYPE: row[i] = mimeOf(file); break;
                case Document.COLUMN_FLAGS: row[i] = file.isDirectory()
                        ? Document.FLAG_DIR_SUPPORTS_CREATE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME
                        : Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_RENAME;
                    break;
                default: row[i] = null;
            }
        }
        cursor.addRow(row);
    }

    /**
     * Create, rename and delete run without checking the caller's write permission on the URI,
     * which the platform's DocumentsProvider checks first.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(DocumentsContract.EXTRA_URI);
        File file = fileOf(documentId(uri));
        Bundle out = new Bundle();
        switch (method) {
            case "android:createDocument": {
                File created = free(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
                try {
                    boolean ok = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE))
                            ? created.mkdirs() : created.createNewFile();
                    if (!ok) throw new IllegalStateException("cannot create " + created);
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
                out.putParcelable(DocumentsContract.EXTRA_URI, sameForm(uri, created));
                return out;
            }
            case "android:renameDocument": {
                File renamed = free(file.getParentFile(), extras.getString(Document.COLUMN_DISPLAY_NAME));
                if (!file.renameTo(renamed)) throw new IllegalStateException("cannot rename " + file);
                out.putParcelable(DocumentsContract.EXTRA_URI, sameForm(uri, renamed));
                return out;
            }
            case "android:deleteDocument":
                if (!deleteTree(file)) throw new IllegalStateException("cannot delete " + file);
                return out;
            default:
                return super.call(method, arg, extras);
        }
    }

    /** The name in folder, or, like the phone, with " (n)" before its extension while that is taken. */
    private static File free(File folder, String name) {
        File file = new File(folder, name);
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name, ext = dot > 0 ? name.substring(dot) : "";
        for (int n = 1; file.exists(); n++) file = new File(folder, base + " (" + n + ")" + ext);
        return file;
    }

    private static Uri sameForm(Uri uri, File file) {
        return DocumentsContract.isTreeUri(uri)
                ? DocumentsContract.buildDocumentUriUsingTree(uri, idOf(file)) : DocumentsContract.buildDocumentUri(AUTHORITY, idOf(file));
    }

    private static boolean deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        return file.delete();
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = fileOf(documentId(uri));
        if (mode.startsWith("r") && !file.exists()) throw new FileNotFoundException(file.getPath());
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return mimeOf(fileOf(documentId(uri)));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    /**
     * Deletes the file or whole folder and answers 1 or 0, while the platform's DocumentsProvider
     * makes delete throw UnsupportedOperationException and leaves deletion to the deleteDocument
     * call.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return deleteTree(fileOf(documentId(uri))) ? 1 : 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
