/*
 * Asks for the microphone through StorageAccess.requestPermission and passes the yes-or-no result
 * to the listener.
 */
package grant.wav.to.mp3.file;

import android.Manifest;
import android.app.Activity;

import androidx.activity.result.ActivityResultCallback;

/**
 * Asks for the microphone and answers the listener with the result.
 */
public class RecordingAccess {

    public interface OnRecordAccessListener {
        void onRecordAccessResult(boolean granted);
    }

    public static void requestRecordAccess(Activity activity, final OnRecordAccessListener listener) {
        // When the permission is already held, the listener is answered at once, before this call
        // returns; otherwise it is answered after the system dialog.
        StorageAccess.requestPermission(activity, Manifest.permission.RECORD_AUDIO, new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean granted) {
                listener.onRecordAccessResult(granted);
            }
        });
    }
}
