/*
 * Asks the user to confirm converting every file in FileList.selected_files, then queues one
 * CONVERT request to MP3 per file and starts the queue. One of two hosts must be set before
 * convertDialog: the batch screen, used when set, or the main screen. The host supplies the
 * dialog's activity and its picker. On yes, conversion waits for
 * RequestManager.requestOutputFolder; on no, a click selection is partly undone. After queuing,
 * the selection is cleared and the host shows the output.
 */
package grant.wav.to.mp3.core;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import grant.wav.to.mp3.BatchPickerActivity;
import grant.wav.to.mp3.MainActivity;
import grant.wav.to.mp3.R;
import grant.wav.to.mp3.cache.FileList;

import java.util.ArrayList;

/**
 * Converts the files in FileList.selected_files to MP3: one CONVERT request each.
 */
public class ConvertProcessor {

    /**
     * ADAPTER: the list's selection. CLICK: a file handed over by a row, a dialog or the batch
     * screen.
     */
    public enum FILE_SELECTION {
        ADAPTER, CLICK
    }

    Context context;
    MainActivity home_activity = null;
    BatchPickerActivity file_picker_activity = null;

    public ConvertProcessor(Context context) {
        this.context = context;
    }

    public void setHomeActivity(MainActivity activity) {
        home_activity = activity;
    }

    public void setFilePickerActivity(BatchPickerActivity activity) {
        file_picker_activity = activity;
    }

    public void convertDialog(final FILE_SELECTION file_selection) {
        final ArrayList<String> selected = FileList.instance().selected_files;
        // At least one host must be set before this call; the batch screen is used when both are.
        final Activity activity = file_picker_activity != null ? file_picker_activity : home_activity;
        new AlertDialog.Builder(activity)
                .setCancelable(false)
                .setMessage(activity.getString(R.string.prompt_convert_files, selected.size()))
                .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // A list selection stays; files handed over by a click are dropped: the
                        // batch screen hands over all of them, a row or dialog the last one.
                        if (file_selection == FILE_SELECTION.CLICK) {
                            // For example, a selection [a, b] with c added by a row click becomes
                            // [a, b] again on No.
                            if (file_picker_activity != null) selected.clear();
                            else if (!selected.isEmpty()) selected.remove(selected.size() - 1);
                        }
                    }
                })
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // convert runs only once an output place is ready, so a cancelled folder
                        // pick queues nothing and keeps the selection.
                        RequestManager.requestOutputFolder(activity,
                                file_picker_activity != null ? file_picker_activity.picker : home_activity.picker,
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        convert();
                                    }
                                });
                    }
                }).create().show();
    }

    private void convert() {
        // One request per file, in selection order; each addRequest rereads and rewrites the
        // stored queue.
        for (String file : FileList.instance().selected_files) {
            RequestInfo request = new RequestInfo();
            request.REQUEST_TYPE = RequestInfo.TYPE.CONVERT;
            request.EXTENSION_TYPE = RequestInfo.EXTENSION.MP3;
            request.SRC_FILE_PATH = file;
            RequestManager.addRequest(context, request);
        }
        // Cleared only after every file is queued. startRequest returns early while a session
        // runs, and the running service takes these requests later.
        FileList.instance().selected_files.clear();
        RequestManager.startRequest(context);
        // The batch screen closes itself, while the main screen refreshes its list mode and shows
        // its output view.
        if (file_picker_activity != null) {
            file_picker_activity.closeAndOpenConversions();
        } else if (home_activity != null) {
            home_activity.updateListMode();
            home_activity.openConversions();
        }
    }
}
