/*
 * Confirms joining a list of files, then queues one JOIN request whose FILES keep the given order
 * and whose SRC_FILE_PATH is the first file. setJoinActivity must be called before
 * joinAudioDialog, since the join screen supplies the dialog's context, strings and picker. Once
 * an output folder is ready, the request is queued, the shared selection is cleared, the queue
 * starts, Checks.openConversions is raised and the join screen finishes.
 */
package grant.wav.to.mp3.core;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import grant.wav.to.mp3.MergerActivity;
import grant.wav.to.mp3.R;
import grant.wav.to.mp3.cache.Checks;
import grant.wav.to.mp3.cache.FileList;

import java.util.ArrayList;

/**
 * Joins the files of the join screen, in their order, into one output: one JOIN request.
 */
public class JoinProcessor {
    Context context;
    MergerActivity join_activity = null;

    public JoinProcessor(Context context) {
        this.context = context;
    }

    public void setJoinActivity(MergerActivity activity) {
        join_activity = activity;
    }

    public void joinAudioDialog(final ArrayList<String> files, final RequestInfo.EXTENSION extension) {
        new AlertDialog.Builder(join_activity)
                .setCancelable(false)
                .setMessage(join_activity.getString(R.string.prompt_join_files, files.size(), extension.name()))
                .setNegativeButton(join_activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // No only closes the dialog; the files and the selection are left as they
                        // were.
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(join_activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        RequestManager.requestOutputFolder(join_activity, join_activity.picker, new Runnable() {
                            @Override
                            public void run() {
                                RequestInfo request = new RequestInfo();
                                request.REQUEST_TYPE = RequestInfo.TYPE.JOIN;
                                request.EXTENSION_TYPE = extension;
                                // files must not be empty, because get(0) throws otherwise. The
                                // list is copied, so later changes to the caller's list do not
                                // reach the queued request.
                                request.SRC_FILE_PATH = files.get(0);
                                request.FILES = new ArrayList<>(files);
                                RequestManager.addRequest(context, request);
                                FileList.instance().selected_files.clear();
                                RequestManager.startRequest(context);
                                // Raised before finish, so MainActivity.onResume opens its output
                                // tab once, per Checks.
                                Checks.instance().openConversions = true;
                                join_activity.finish();
                            }
                        });
                    }
                }).create().show();
    }
}
