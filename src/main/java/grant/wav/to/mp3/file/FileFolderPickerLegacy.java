/*
 * Browses external storage in a chain of dialogs, one per folder. browse lists the current folder
 * and, on a folder tap, calls itself for that folder. Each dialog holds its own list of ticked
 * files, so nothing carries over from one folder to the next. Files are answered through an item
 * tap or OK, and a folder through OK. Cancel only closes the dialog, and no listener is called.
 */
package grant.wav.to.mp3.file;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A plain dialog that browses the file system from external storage, for legacy devices. Folders
 * open on a tap; files are ticked (MULTIPLE) or picked at once (SINGLE).
 */
public class FileFolderPickerLegacy {

    public enum FilePickerMode {
        SINGLE, MULTIPLE
    }

    public interface OnFileSelectedListener {
        void onFileSelected(List<File> files);
    }

    public interface OnFolderSelectedListener {
        void onFolderSelected(String folder);
    }

    public static void pickFile(Activity activity, FilePickerMode mode, OnFileSelectedListener listener) {
        // The null folder listener makes browse list files as well as folders.
        browse(activity, Environment.getExternalStorageDirectory(), mode, listener, null);
    }

    public static void pickFolder(Activity activity, OnFolderSelectedListener listener) {
        // The null mode leads to the single-tap branch, and the non-null folder listener hides
        // files and adds an OK button.
        browse(activity, Environment.getExternalStorageDirectory(), null, null, listener);
    }

    private static void browse(final Activity activity, final File folder, final FilePickerMode mode,
                               final OnFileSelectedListener file_listener, final OnFolderSelectedListener folder_listener) {
        final List<File> entries = new ArrayList<>();
        // No ".." entry appears at the storage root, so browsing cannot climb above it.
        if (!folder.equals(Environment.getExternalStorageDirectory()) && folder.getParentFile() != null) {
            entries.add(folder.getParentFile());
        }
        File[] children = folder.listFiles();
        // An unreadable folder lists nothing but its ".." entry.
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                // Folders come before files, and each group is in sorted path order.
                if (child.isDirectory() && !child.isHidden()) entries.add(child);
            }
            if (folder_listener == null) {
                for (File child : children) {
                    if (child.isFile() && !child.isHidden()) entries.add(child);
                }
            }
        }
        String[] names = new String[entries.size()];
        for (int i = 0; i < names.length; i++) {
            File entry = entries.get(i);
            // E.g. the parent shows as "..", a folder "Music" as "Music/" and a file "a.wav" as
            // "a.wav".
            names[i] = entry.equals(folder.getParentFile()) ? ".." : entry.isDirectory() ? entry.getName() + "/" : entry.getName();
        }

        // Belongs to this dialog only, so files ticked in another folder are not included.
        final List<File> ticked = new ArrayList<>();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(folder.getAbsolutePath())
                .setNegativeButton(android.R.string.cancel, null);
        if (mode == FilePickerMode.MULTIPLE) {
            // A tap on a folder row dismisses this dialog and opens that folder, dropping any
            // ticks made here.
            builder.setMultiChoiceItems(names, null, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean checked) {
                    File entry = entries.get(which);
                    if (entry.isDirectory()) {
                        dialog.dismiss();
                        browse(activity, entry, mode, file_listener, null);
                    } else if (checked) {
                        ticked.add(entry);
                    } else {
                        ticked.remove(entry);
                    }
                }
            }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // This may be an empty list when nothing was ticked.
                    file_listener.onFileSelected(ticked);
                }
            });
        } else {
            // setItems dismisses the dialog on a tap, so a folder tap replaces it with the next
            // dialog.
            builder.setItems(names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    File entry = entries.get(which);
                    if (entry.isDirectory()) {
                        // Folder mode never lists files, so the else branch, which needs
                        // file_listener, is reached only in file mode.
                        browse(activity, entry, mode, file_listener, folder_listener);
                    } else {
                        // The single file is wrapped in a list that the listener may change.
                        file_listener.onFileSelected(new ArrayList<>(Arrays.asList(entry)));
                    }
                }
            });
            if (folder_listener != null) {
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The folder shown in the title is the answer, not any row of it.
                        folder_listener.onFolderSelected(folder.getAbsolutePath());
                    }
                });
            }
        }
        builder.show();
    }
}
