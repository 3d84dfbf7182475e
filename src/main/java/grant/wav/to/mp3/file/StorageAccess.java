/*
 * Requests the permission that fits the device and turns the result into a yes-or-no callback.
 * requestPermission, shared with RecordingAccess, answers at once when the permission is already
 * held. Otherwise it registers a one-off launcher under a unique key, launches it, and unregisters
 * it when the answer arrives. canReadAndWriteUri checks whether persisted access to a picked
 * folder is still held.
 */
package grant.wav.to.mp3.file;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import grant.wav.to.mp3.utility.DeviceInfo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Asks for the storage permission the device needs and answers the listener with the result.
 */
public class StorageAccess {
    /**
     * Makes each registry key distinct, so that overlapping requests do not replace each other's
     * callback.
     */
    private static final AtomicInteger requests = new AtomicInteger();

    public interface OnStorageAccessListener {
        void onStorageAccessResult(boolean granted);
    }

    /**
     * Write access on legacy devices, audio read access from Android 13, read access between.
     */
    public static void requestStorageAccess(Activity activity, final OnStorageAccessListener listener) {
        String permission = DeviceInfo.isLegacyDevice() ? Manifest.permission.WRITE_EXTERNAL_STORAGE
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
        requestPermission(activity, permission, new ActivityResultCallback<Boolean>() {
            @Override
            public void onActivityResult(Boolean granted) {
                listener.onStorageAccessResult(granted);
            }
        });
    }

    /**
     * Answers at once when the permission is held; otherwise asks the user through the
     * activity's result registry.
     */
    static void requestPermission(Activity activity, String permission, final ActivityResultCallback<Boolean> callback) {
        boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
        if (granted) {
            // The callback runs on the calling thread before this method returns.
            callback.onActivityResult(granted);
            return;
        }
        // An array holder lets the callback reach the launcher, which is assigned only after the
        // callback is built.
        final ActivityResultLauncher<String>[] launcher = new ActivityResultLauncher[1];
        // Registering on the registry without a lifecycle owner works at any time, even after
        // onCreate, but the caller must unregister; the cast requires a ComponentActivity.
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "permission_" + requests.incrementAndGet(), new ActivityResultContracts.RequestPermission(),
                new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean result) {
                        // Unregistering first frees the key and callback even if the caller's
                        // callback throws.
                        launcher[0].unregister();
                        // A null result counts as not granted.
                        callback.onActivityResult(Boolean.TRUE.equals(result));
                    }
                });
        launcher[0].launch(permission);
    }

    /**
     * Whether the app still holds read and write access to a picked folder.
     */
    public static boolean canReadAndWriteUri(Context context, Uri uri) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // The URI must match exactly, and access kept for reading only does not count.
            if (permission.getUri().equals(uri) && permission.isReadPermission() && permission.isWritePermission()) {
                return true;
            }
        }
        return false;
    }
}
