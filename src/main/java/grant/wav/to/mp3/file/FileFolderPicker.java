/*
 * Opens the system document pickers and keeps access to what the user picks. The constructor
 * registers three launchers: several files, one file, or a folder tree. pickFile and pickFolder
 * store the listener and then launch. Each callback tries to keep persistable access, then answers
 * the stored listener. Only one listener of each kind is held, so a later pick replaces the
 * earlier one.
 */
package grant.wav.to.mp3.file;

import android.content.Intent;
import android.net.Uri;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.util.ArrayList;
import java.util.List;

/**
 * The system document pickers (Storage Access Framework). Build it in the activity's onCreate:
 * the result launchers must be registered before the activity starts.
 */
public class FileFolderPicker {
    private final ComponentActivity activity;
    private final ActivityResultLauncher<String[]> open_documents;
    private final ActivityResultLauncher<String[]> open_document;
    private final ActivityResultLauncher<Uri> open_folder;
    /**
     * Set by each pick call and read when its result arrives; it stays null until the first pick.
     */
    private OnFileSelectedListener file_listener;
    private OnFolderSelectedListener folder_listener;

    public enum FilePickerMode {
        SINGLE, MULTIPLE
    }

    public interface OnFileSelectedListener {
        /**
         * The picked URI strings, or null when the pick was cancelled.
         */
        void onFileSelected(ArrayList<String> files);
    }

    public interface OnFolderSelectedListener {
        /**
         * The picked tree URI, or null when the pick was cancelled.
         */
        void onFolderSelected(Uri folder);
    }

    public FileFolderPicker(ComponentActivity activity) {
        this.activity = activity;
        // A cancelled multi-pick delivers an empty list, which filesPicked turns into a null
        // answer.
        open_documents = activity.registerForActivityResult(new ActivityResultContracts.OpenMultipleDocuments(), new ActivityResultCallback<List<Uri>>() {
            @Override
            public void onActivityResult(List<Uri> uris) {
                filesPicked(uris);
            }
        });
        open_document = activity.registerForActivityResult(new ActivityResultContracts.OpenDocument(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                // Wrapping the single result lets both file modes share filesPicked; a cancel
                // gives an empty list and so a null answer.
                ArrayList<Uri> uris = new ArrayList<>();
                if (uri != null) uris.add(uri);
                filesPicked(uris);
            }
        });
        open_folder = activity.registerForActivityResult(new ActivityResultContracts.OpenDocumentTree(), new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                // Read and write are both kept for a folder; StorageAccess.canReadAndWriteUri
                // later requires both.
                if (uri != null) keepAccess(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                if (folder_listener != null) folder_listener.onFolderSelected(uri);
            }
        });
    }

    public void pickFile(FilePickerMode mode, String mime, OnFileSelectedListener listener) {
        file_listener = listener;
        if (mode == FilePickerMode.MULTIPLE) {
            open_documents.launch(new String[]{mime});
        } else {
            open_document.launch(new String[]{mime});
        }
    }

    public void pickFolder(OnFolderSelectedListener listener) {
        folder_listener = listener;
        // No starting location is suggested, so the picker chooses where to open.
        open_folder.launch(null);
    }

    private void filesPicked(List<Uri> uris) {
        ArrayList<String> files = null;
        // Null and empty lists both leave files null, which the listener reads as a cancel.
        if (uris != null && !uris.isEmpty()) {
            files = new ArrayList<>();
            for (Uri uri : uris) {
                keepAccess(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                files.add(uri.toString());
            }
        }
        if (file_listener != null) file_listener.onFileSelected(files);
    }

    private void keepAccess(Uri uri, int flags) {
        try {
            activity.getContentResolver().takePersistableUriPermission(uri, flags);
        } catch (SecurityException e) {
            // the provider offers no lasting access; the pick still holds for this session
        }
    }
}
