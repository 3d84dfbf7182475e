package grant.wav.to.mp3.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.Session;

import grant.wav.to.mp3.R;
import grant.wav.to.mp3.file.FileFolderPicker;
import grant.wav.to.mp3.file.StorageAccess;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.DialogUtility;
import grant.wav.to.mp3.utility.PreferenceUtility;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;

/**
 * The queue of waiting requests, kept as JSON with StorageManager. RequestService takes them
 * from its head one at a time.
 */
public class RequestManager {
    public static final String TAG_REQUESTS = "TAG_REQUESTS";
    public static final String TAG_REQUESTS_SIZE = "TAG_REQUESTS_SIZE";
    public static final String CACHE_SELECTED_STORAGE_URI = "CACHE_SELECTED_STORAGE_URI";

    public static synchronized ArrayList<RequestInfo> getUserRequests(Context context) {
        ArrayList<RequestInfo> requests = new ArrayList<>();
        try {
            JSONArray json = new JSONArray(StorageManager.getRequest(context, TAG_REQUESTS, "[]"));
            for (int i = 0; i < json.length(); i++) requests.add(RequestInfo.fromJson(json.getJSONObject(i)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requests;
    }

    private static void saveRequests(Context context, ArrayList<RequestInfo> requests) {
        JSONArray json = new JSONArray();
        try {
            for (RequestInfo request : requests) json.put(request.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        StorageManager.saveRequest(context, TAG_REQUESTS, json.toString());
        StorageManager.saveRequest(context, TAG_REQUESTS_SIZE, String.valueOf(requests.size()));
    }

    public static synchronized void addRequest(Context context, RequestInfo request) {
        ArrayList<RequestInfo> requests = getUserRequests(context);
        requests.add(request);
        saveRequests(context, requests);
    }

    // takes the head off the queue; null when it is empty
    public static synchronized RequestInfo getNextRequest(Context context) {
        ArrayList<RequestInfo> requests = getUserRequests(context);
        if (requests.isEmpty()) return null;
        RequestInfo next = requests.remove(0);
        saveRequests(context, requests);
        return next;
    }

    // removes the first waiting request equal to the given one
    public static synchronized void deleteRequest(Context context, RequestInfo request) {
        ArrayList<RequestInfo> requests = getUserRequests(context);
        try {
            String json = request.toJson().toString();
            for (int i = 0; i < requests.size(); i++) {
                if (requests.get(i).toJson().toString().equals(json)) {
                    requests.remove(i);
                    break;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        saveRequests(context, requests);
    }

    public static synchronized void clearRequests(Context context) {
        saveRequests(context, new ArrayList<RequestInfo>());
    }

    /**
     * Starts RequestService. While one of its sessions runs the service is already working, and
     * it takes the new requests from the queue when that session ends.
     */
    public static void startRequest(Context context) {
        Session last = FFmpegKitConfig.getLastSession();
        if (last != null && last != FFmpegKitConfig.getLastCompletedSession()) return;
        ContextCompat.startForegroundService(context, new Intent(context, RequestService.class));
    }

    /**
     * The output folder kept under CACHE_SELECTED_STORAGE_URI, or null when none is kept or it
     * is no longer writable.
     */
    public static DocumentFile getOutputFolder(Context context) {
        String kept = PreferenceUtility.getStringPreference(context, CACHE_SELECTED_STORAGE_URI, null);
        if (kept == null || !StorageAccess.canReadAndWriteUri(context, Uri.parse(kept))) return null;
        DocumentFile folder = DocumentFile.fromTreeUri(context, Uri.parse(kept));
        return folder != null && folder.isDirectory() && folder.canWrite() ? folder : null;
    }

    /**
     * Runs onReady once outputs have a place: at once on legacy devices (FileManager.HOME) or when
     * a writable output folder is kept, otherwise after the user picks one.
     */
    public static void requestOutputFolder(final Activity activity, FileFolderPicker picker, final Runnable onReady) {
        if (DeviceInfo.isLegacyDevice() || getOutputFolder(activity) != null) {
            onReady.run();
            return;
        }
        picker.pickFolder(new FileFolderPicker.OnFolderSelectedListener() {
            @Override
            public void onFolderSelected(Uri folder) {
                if (folder == null) return;
                if (DocumentFile.fromTreeUri(activity, folder).canWrite()) {
                    PreferenceUtility.saveStringPreference(activity, CACHE_SELECTED_STORAGE_URI, folder.toString());
                    onReady.run();
                } else {
                    DialogUtility.showDialog(activity, activity.getString(R.string.app_name) + " " + activity.getString(R.string.prompt_cannot_save_to_folder));
                }
            }
        });
    }
}
