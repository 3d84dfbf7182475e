/*
 * Runs queued conversion requests one at a time inside a foreground service. Each start posts the
 * service notification and, unless a request is already in progress, calls startNextRequest. That
 * method pops the head of the persisted RequestQueue, resets the per-request fields, installs the
 * FFmpegKit log and statistics callbacks and hands the item, this service and a main-thread
 * Handler to a single-thread executor. updateStatus turns the current state into a notification
 * and a package-local broadcast. For a finished request it adds a database record, for a cancelled
 * or failed one it deletes the output, and in both cases it then moves to the next request. When
 * the queue is empty, the service clears the saved request keys and stops itself; cancel
 * broadcasts arrive through a receiver registered in onCreate and removed in onDestroy.
 */
package grant.wav.to.mp3.machine;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.media3.common.util.f_2;
import androidx.webkit.internal.d_2;

import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.startapp.sdk.internal.ml;
import com.startapp.sdk.internal.ql;

import common.DatabaseHelper;

import utils.AppUtils;

import media.MediaScanConfig;
import media.MediaScanListener;

import grant.wav.to.mp3.MainActivity;
import grant.wav.to.mp3.R;

import receiver.CancelReceiver;

import request.RequestItem;
import request.StatisticsCallback;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import queue.RequestQueue;

public class RequestService extends Service {

    public static final int ZERO = 0;
    /**
     * Seconds since the epoch of the last notification or broadcast. It is static, so every
     * instance shares it, and the value 0 pushes the next updateStatus past the one-second
     * throttle.
     */
    public static long lastUpdateTime = 1L;
    public final String durationPrefix = "Duration:";
    /**
     * State code read by updateStatus: 1 shows progress, 4 records the output file, 2 and 3 delete
     * the partial output, and 6 is set when the queue is empty; states 2, 3 and 4 each end by
     * starting the next request.
     */
    public int state = 1;
    public String filePath = "";
    public String fileName = "";
    public String requestType = "";
    public long executionId = -1L;
    public String durationLine = null;
    public boolean isRunning = false;
    /**
     * True from taking a request until the queue is empty: a start in between leaves the new
     * requests in the queue for startNextRequest.
     */
    public boolean isWorking = false;
    public long progressTime = ZERO;
    public long duration = ZERO;
    public long fileSize = ZERO;
    public int progress = ZERO;
    public NotificationManager notificationManager = null;
    public NotificationCompat.Builder notificationBuilder = null;
    public DatabaseHelper database = null;
    public DocumentFile outputDocument = null;
    public final CancelReceiver cancelReceiver = new CancelReceiver(this, 1);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void updateStatus() {
        // With lastUpdateTime at 100, a call in second 100 is held back and one in second 101 goes
        // through. Because whole seconds are compared, two updates can still land only
        // milliseconds apart across a second boundary.
        long currentTime = System.currentTimeMillis() / 1000;
        // Updates are throttled to at most one per second, except in state 4
        boolean showNotificationBroadcast = false;
        if (RequestService.lastUpdateTime == 0L) {
            showNotificationBroadcast = true;
        }
        if ((currentTime - RequestService.lastUpdateTime) > 0L) {
            showNotificationBroadcast = true;
        }
        if (this.state == 4) {
            showNotificationBroadcast = true;
        }
        if (this.state == 1) {
            boolean hasPermission = true;
            // From API 33 the progress notification is posted only when POST_NOTIFICATIONS is
            // granted; the broadcast further down is sent either way.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                hasPermission =
                        ContextCompat.checkSelfPermission(RequestService.this,
                                "android.permission.POST_NOTIFICATIONS") ==
                                PackageManager.PERMISSION_GRANTED;
            }
            if (showNotificationBroadcast && hasPermission) {
                notificationBuilder.setContentTitle(this.fileName);
                // setProgress(0, 0, false) hides the progress bar, so the percentage appears only
                // as text.
                notificationBuilder.setProgress(0, 0, false);
                notificationBuilder.setContentText(String.valueOf(progress) + "%");
                notificationManager.notify(1, notificationBuilder.build());
                RequestService.lastUpdateTime = System.currentTimeMillis() / 1000;
            }
        } else if (this.state == 4) {
            // State 4: record the output file and move on to the next request
            String scanConfig = MediaScanConfig.defaultValue;
            // The media scanner runs only in file-path mode. In document mode the stored value is
            // the document's URI instead of a path, which requires outputDocument to be set.
            if (this.filePath != null) {
                if (AppUtils.usesFilePath()) {
                    MediaScannerConnection.scanFile(this, new String[]{
                            this.filePath
                    }, null, new MediaScanListener());
                }
            }
            String filePathSave = "";
            if (AppUtils.usesFilePath()) {
                filePathSave = this.filePath;
            } else {
                filePathSave = this.outputDocument.getUri().toString();
            }

            // Each finished request adds one row to the media table, with the database opened and
            // closed around the insert.
            ContentValues values = new ContentValues();
            values.put("media_file_path", filePathSave);
            database.open();
            ((SQLiteDatabase) database.db).insert("media", null, values);
            database.close();

            // startNextRequest sets state to 1 for the next item, or to 6 before stopping, and the
            // recursive updateStatus reports that new state before notification 1 is cancelled.
            startNextRequest();
            updateStatus();
            notificationManager.cancel(1);
        } else if (this.state == 3) {
            // States 3 and 2: remove the partial output file
            if (AppUtils.usesFilePath()) {
                File outputFile = new File(this.filePath);
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            } else {
                if (this.outputDocument != null) {
                    // A document is deleted only when it exists and is both readable and writable;
                    // otherwise it stays in place.
                    DocumentFile file =
                            DocumentFile.fromSingleUri(RequestService.this,
                                    this.outputDocument.getUri());
                    if (file.exists()) {
                        if (file.canRead() && file.canWrite()) {
                            file.delete();
                        }
                    }
                }
            }
            notificationManager.cancel(1);
            startNextRequest();
        } else if (this.state == 2) {
            if (AppUtils.usesFilePath()) {
                File outputFile = new File(this.filePath);
                if (outputFile.exists()) {
                    outputFile.delete();
                }
            } else {
                if (this.outputDocument != null) {
                    DocumentFile file =
                            DocumentFile.fromSingleUri(RequestService.this,
                                    this.outputDocument.getUri());
                    if (file.exists()) {
                        if (file.canRead() && file.canWrite()) {
                            file.delete();
                        }
                    }
                }
            }
            notificationManager.cancel(1);
            startNextRequest();
        }
        // Progress of 85 or more also bypasses the throttle. The broadcast reads the fields after
        // the branches above, so after states 2 to 4 it carries whatever startNextRequest left in
        // them.
        if (this.progress >= 85) {
            showNotificationBroadcast = true;
        }
        if (showNotificationBroadcast) {
            Intent intent = new Intent();
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(getPackageName());
            intent.setAction("wav.request.broadcast");
            intent.putExtra("WAV_WORKING", com.google.android.gms.common.data.a_2.u(state));
            intent.putExtra("WAV_BROADCAST_FILE_NAME", fileName);
            intent.putExtra("WAV_BROADCAST_DURATION", this.duration);
            intent.putExtra("WAV_BROADCAST_SIZE", fileSize);
            intent.putExtra("WAV_BROADCAST_PROGRESS", this.progress);
            intent.putExtra("WAV_BROADCAST_REQUEST_TYPE", this.requestType);
            intent.putExtra("WAV_BROADCAST_EXECUTION_ID", this.executionId);
            sendBroadcast(intent);
            RequestService.lastUpdateTime = System.currentTimeMillis() / 1000;
        }
    }

    /**
     * Adds, rather than assigns, the time parsed from text to progressTime. The text is read as
     * HH:mm:ss.SS in GMT, so 00:01:30.50 gives 90050 ms, because SimpleDateFormat takes the digits
     * after the dot as a millisecond count. A parse failure adds 0 while durationLine still keeps
     * the text, and text without a colon changes nothing.
     */
    public void parseDuration(String text) {
        if (text.contains(":")) {
            this.durationLine = text;
            long durationMs = 0L;
            try {
                SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss.SS");
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                durationMs = df.parse(text).getTime();
            } catch (Exception exception) {
            }
            progressTime = progressTime + durationMs;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        Context context = RequestService.this;
        String channelName = "RequestServiceChannel";
        String channelId = channelName;
        String appTitle = getString(R.string.app_name);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            androidx.core.graphics.a_2.u();
            NotificationChannel channel = ql.e(appTitle);
            ((NotificationManager) ml.e(this)).createNotificationChannel(channel);
        }

        // From API 31 a PendingIntent must state its mutability, so FLAG_MUTABLE is used there and
        // FLAG_ONE_SHOT on older versions.
        int pendingIntentFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                PendingIntent.FLAG_MUTABLE :
                PendingIntent.FLAG_ONE_SHOT;

        PendingIntent notificationIntent = PendingIntent.getActivity(context,
                0, new Intent(context, MainActivity.class), pendingIntentFlags);

        Notification notification =
                new NotificationCompat.Builder(this, channelId)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("")
                        .setSmallIcon(R.mipmap.ic_notification)
                        .setContentIntent(notificationIntent)
                        .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            d_2.v(this, notification);
        } else {
            // Id 1 is shared with the per-request progress notification, so later notify and
            // cancel calls on id 1 replace or remove this one.
            startForeground(1, notification);
        }

        // A new DatabaseHelper is created on every start and replaces the one updateStatus writes
        // through.
        database = new DatabaseHelper(this);

        if (!isWorking) {
            startNextRequest();
        }

        // START_NOT_STICKY: if the process is killed, the service is not recreated until it is
        // started again, and it then loads the persisted queue afresh.
        return Service.START_NOT_STICKY;
    }

    public void startNextRequest() {
        ArrayList<RequestItem> list = RequestQueue.load(this);
        RequestItem nextRequest = null;

        // The head is removed and the shortened queue saved before any work starts, so the item
        // leaves the stored queue even if its processing never completes.
        if (list.size() > ZERO) {
            nextRequest = list.get(ZERO);
            list.remove(ZERO);
            RequestQueue.save(this, list);
        }

        if (nextRequest != null) {
            isWorking = true;
            state = 1;
            filePath = "";
            fileName = "";
            requestType = "";
            this.outputDocument = null;
            // Resetting lastUpdateTime to 0 lets the first update for this request skip the
            // throttle.
            lastUpdateTime = 0;
            durationLine = null;
            isRunning = false;
            executionId = -1L;
            progressTime = ZERO;
            duration = ZERO;
            fileSize = ZERO;
            progress = ZERO;
            notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationBuilder =
                    new NotificationCompat.Builder(this, "RequestServiceChannel");
            int pendingIntentFlags =
                    PendingIntent.FLAG_ONE_SHOT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntentFlags =
                        PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent contentIntent =
                    PendingIntent.getActivity(this, 1,
                            new Intent(this, MainActivity.class)
                                    .putExtra("RequestServiceChannel",
                                            "RequestServiceChannel")
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP),
                            pendingIntentFlags);
            notificationBuilder.setContentTitle(fileName)
                    .setContentText(String.valueOf(progress) + "%")
                    .setSmallIcon(R.mipmap.ic_notification)
                    .setAutoCancel(false).setOnlyAlertOnce(true)
                    .setContentIntent(contentIntent);

            // On API 26 and later the channel is created again for each request before the first
            // progress notification is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String name = getString(R.string.app_name);
                androidx.core.graphics.a_2.u();
                NotificationChannel channel = ql.e(name);
                ql.t(channel);
                ql.A(channel);
                ql.C(channel);
                ql.D(channel);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(1,
                    notificationBuilder.build());

            // FFmpegKitConfig callbacks are global, so each request replaces the log and
            // statistics callbacks installed for the previous one.
            FFmpegKitConfig.enableLogCallback(new DatabaseHelper(this, nextRequest));
            FFmpegKitConfig.enableStatisticsCallback(new StatisticsCallback(this));

            // A fresh single-thread executor per request keeps the work off the main thread.
            // Calling shutdown right after execute still lets that one task finish, after which
            // the thread ends.
            ExecutorService executorService =
                    Executors.newSingleThreadExecutor();
            final Handler handler =
                    new Handler(Looper.getMainLooper());
            final RequestItem item = nextRequest;

            executorService.execute(new f_2(this, 11, item,
                    handler));
            executorService.shutdown();
        } else {
            // Empty queue: state 6 is broadcast, past the throttle, and the saved request keys are
            // cleared before the service leaves the foreground and stops.
            isWorking = false;
            state = 6;
            lastUpdateTime = 0;
            AppUtils.putString(this, "TAG_REQUESTS", null);
            AppUtils.putInt(this, "TAG_REQUESTS_SIZE", 0);
            updateStatus();
            stopForeground(true);
            stopSelf();
        }
    }

    @Override
    public void onCreate() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // Registered as not exported, so other apps cannot deliver the cancel action to this
            // receiver.
            ContextCompat.registerReceiver(this, this.cancelReceiver,
                    new IntentFilter("WAV_BROADCAST_CANCEL_CONVERSION"), ContextCompat.RECEIVER_NOT_EXPORTED);
        } else {
            ContextCompat.registerReceiver(this, this.cancelReceiver,
                    new IntentFilter("WAV_BROADCAST_CANCEL_CONVERSION"), ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration from onCreate so the receiver does not outlive the service.
        unregisterReceiver(this.cancelReceiver);
    }
}
