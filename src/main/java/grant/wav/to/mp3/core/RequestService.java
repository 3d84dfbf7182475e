package grant.wav.to.mp3.core;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.documentfile.provider.DocumentFile;

import com.arthenica.ffmpegkit.ExecuteCallback;
import com.arthenica.ffmpegkit.FFmpegKit;
import com.arthenica.ffmpegkit.FFmpegKitConfig;
import com.arthenica.ffmpegkit.Log;
import com.arthenica.ffmpegkit.LogCallback;
import com.arthenica.ffmpegkit.ReturnCode;
import com.arthenica.ffmpegkit.Session;
import com.arthenica.ffmpegkit.Statistics;
import com.arthenica.ffmpegkit.StatisticsCallback;

import grant.wav.to.mp3.MainActivity;
import grant.wav.to.mp3.R;
import grant.wav.to.mp3.db.MediaDB;
import grant.wav.to.mp3.file.FileHelper;
import grant.wav.to.mp3.model.Media;
import grant.wav.to.mp3.utility.DeviceInfo;

import java.io.File;

public class RequestService extends Service {

    // CHANNEL DEFINITION VARIABLES
    public static final String CHANNEL_ID = "RequestServiceChannel";
    public static final int NOTIFICATION_ID = 1;
    public static final String REQUEST_BROADCAST = "request.broadcast";
    public static final String SERVICE_TAG = "mobile-ffmpeg";//log tag of mobile-ffmpeg

    // BROADCAST VARIABLES
    public static final String BROADCAST_STATUS = "WORKING";
    public static final String BROADCAST_CURRENT_DURATION = "BROADCAST_DURATION";
    public static final String BROADCAST_PROGRESS = "BROADCAST_PROGRESS";
    public static final String BROADCAST_FILE_NAME = "BROADCAST_FILE_NAME";
    public static final String BROADCAST_SIZE = "BROADCAST_SIZE";
    public static final String BROADCAST_CANCEL_CONVERSION = "BROADCAST_CANCEL_CONVERSION";
    public static final String BROADCAST_EXECUTION_ID = "BROADCAST_EXECUTION_ID";
    public static final String BROADCAST_REQUEST_TYPE = "BROADCAST_REQUEST_TYPE";

    // GLOBAL VARIABLES
    STATUS REQUEST_STATUS = STATUS.WORKING;// current request status
    private String SRC_FILE_PATH = "";// source
    private String DESTINATION_FILE_PATH = "";// destination
    private String FILE_NAME = "";// simple file name
    private String EXTENSION = "";// extension of file as they go like .mp3
    private String REQUEST_TYPE = "";// one of CONVERT,CUT,JOIN
    long EXECUTION_ID = -1;// unique for each process, it is used for cancel
    String TAG_DURATION = "Duration:";// used to parse duration of file,it is used for progress calculate
    String DURATION = null;// duration of file in string for progress calculate
    boolean duration_is_ready = false;// retrieve duration if log contains Duration tag
    long TOTAL_DURATION = 0;// duration of file in millisecond
    long CURRENT_DURATION = 0;// service duration
    long SIZE = 0;// service size
    int PROGRESS = 0;// service progress
    NotificationManager notification_manager = null;// manage notification
    NotificationCompat.Builder notification_builder = null;// create notification
    MediaDB db = null;// db of request_info and media
    DocumentFile generated_file = null;// output file on non-legacy devices, deleted if cancelled or failed

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        // startForeground() needs a notification at once; this placeholder is replaced under the
        // same NOTIFICATION_ID by the progress notification built in handleRequest().
        Notification _notification = new NotificationCompat.Builder(this, CHANNEL_ID).setContentTitle(getString(R.string.app_name))
                .setContentText("").setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent).build();
        startForeground(NOTIFICATION_ID, _notification);
        db = new MediaDB(this);//to store tasks such as media
        handleRequest();
        // The system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // Paired with unregisterReceiver() in onDestroy(), so cancels are heard for the whole life
        // of the service.
        registerReceiver(conversions_receiver, new IntentFilter(BROADCAST_CANCEL_CONVERSION));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(conversions_receiver);
    }

    public void endService() {
        stopForeground(true);
        stopSelf();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }

    }

    public void handleRequest() {
        RequestInfo requestInfo = RequestManager.getNextRequest(this);
        // Each request starts from reset state. An empty queue clears the stored requests, reports
        // END and stops the service.
        if (requestInfo != null) {
            resetParameters();
            handleRequest(requestInfo);
        } else {
            REQUEST_STATUS = STATUS.END;
            RequestManager.clearRequests(this);
            broadcast();
            endService();
        }
    }

    private void resetParameters() {
        REQUEST_STATUS = STATUS.WORKING;// current request status
        SRC_FILE_PATH = "";// source
        DESTINATION_FILE_PATH = "";// destination
        FILE_NAME = "";// simple file name
        EXTENSION = "";// extension of file as they go like .mp3
        REQUEST_TYPE = "";// one of CONVERT,CUT,JOIN
        generated_file = null;
        EXECUTION_ID = -1;// unique for each process, it is used for cancel
        DURATION = null;// duration of file in string for progress calculate
        duration_is_ready = false;// retrieve duration if log contains Duration tag
        TOTAL_DURATION = 0;// file duration
        CURRENT_DURATION = 0;// cursor position to start from
        SIZE = 0;// file size
        PROGRESS = 0;// progress
    }

    /**
     * Returns null for any type other than CONVERT, CUT or JOIN. Otherwise it copies the helper's
     * file details into the fields broadcast() reads.
     */
    private String[] getCommand(RequestInfo requestInfo) {
        // build the command for the request type and take the file details of the request
        if (requestInfo.REQUEST_TYPE == RequestInfo.TYPE.CONVERT) {
            ConverterCommandsUtil converterCommandsUtil = new ConverterCommandsUtil(this, requestInfo);
            String[] command = converterCommandsUtil.getCommand();
            SRC_FILE_PATH = converterCommandsUtil.SRC_FILE_PATH;
            DESTINATION_FILE_PATH = converterCommandsUtil.DESTINATION_FILE_PATH;// destination
            FILE_NAME = converterCommandsUtil.FILE_NAME;// simple file name
            EXTENSION = converterCommandsUtil.EXTENSION;// extension of file as they go like .mp3
            generated_file = converterCommandsUtil.generated_file;
            REQUEST_TYPE = requestInfo.REQUEST_TYPE.name();// one of CONVERT,CUT,JOIN
            REQUEST_STATUS = STATUS.WORKING;// current request status
            return command;
        }
        if (requestInfo.REQUEST_TYPE == RequestInfo.TYPE.CUT) {
            CutterCommandsUtil cutterCommandsUtil = new CutterCommandsUtil(this, requestInfo);
            String[] command = cutterCommandsUtil.getCommand();
            SRC_FILE_PATH = cutterCommandsUtil.SRC_FILE_PATH;
            DESTINATION_FILE_PATH = cutterCommandsUtil.DESTINATION_FILE_PATH;// destination
            FILE_NAME = cutterCommandsUtil.FILE_NAME;// simple file name
            EXTENSION = cutterCommandsUtil.EXTENSION;// extension of file as they go like .mp3
            generated_file = cutterCommandsUtil.generated_file;
            REQUEST_TYPE = requestInfo.REQUEST_TYPE.name();// one of CONVERT,CUT,JOIN
            REQUEST_STATUS = STATUS.WORKING;// current request status
            return command;
        }
        if (requestInfo.REQUEST_TYPE == RequestInfo.TYPE.JOIN) {
            JoinerCommandsUtil joinerCommandsUtil = new JoinerCommandsUtil(this, requestInfo);
            String[] command = joinerCommandsUtil.getCommand();
            SRC_FILE_PATH = joinerCommandsUtil.SRC_FILE_PATH;
            DESTINATION_FILE_PATH = joinerCommandsUtil.DESTINATION_FILE_PATH;// destination
            FILE_NAME = joinerCommandsUtil.FILE_NAME;// simple file name
            EXTENSION = joinerCommandsUtil.EXTENSION;// extension of file as they go like .mp3
            generated_file = joinerCommandsUtil.generated_file;
            REQUEST_TYPE = requestInfo.REQUEST_TYPE.name();// one of CONVERT,CUT,JOIN
            REQUEST_STATUS = STATUS.WORKING;// current request status
            return command;
        }
        return null;
    }

    // Synchronized with broadcast(): a session that ends at once reports, and may start the next
    // request, only after this one has kept its own session id.
    private synchronized void handleRequest(final RequestInfo requestInfo) {
        DURATION = null;// duration of file in string for progress calculate
        duration_is_ready = false;// retrieve duration if log contains Duration tag
        EXECUTION_ID = -1;// unique for each process, it is used for cancel
        TOTAL_DURATION = 0;// file duration
        CURRENT_DURATION = 0;// cursor position to start from
        SIZE = 0;// file size
        PROGRESS = 0;// progress

        //set notification manager
        notification_manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        //set notification builder
        notification_builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        int color = Color.RED;
        Intent _intent = new Intent(this, MainActivity.class);
        _intent.putExtra(CHANNEL_ID, CHANNEL_ID);
        _intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        _intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent _pending_intent = PendingIntent.getActivity(this, 1, _intent, PendingIntent.FLAG_UPDATE_CURRENT);
        // FILE_NAME is still empty here because getCommand() runs later; the first broadcast()
        // sets the title. Only the first post alerts, since progress rewrites this notification
        // often.
        notification_builder.setContentTitle(FILE_NAME)
                .setContentText(PROGRESS + "%")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)
                .setContentIntent(_pending_intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The same importance as createNotificationChannel() gives this CHANNEL_ID.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(color);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notification_manager.createNotificationChannel(notificationChannel);
        }
        // Same ID as the foreground notification, so this replaces it in place.
        notification_manager.notify(NOTIFICATION_ID, notification_builder.build());

        // FFmpegKitConfig callbacks are global; each request replaces them with ones bound to its
        // own requestInfo.
        FFmpegKitConfig.enableLogCallback(new LogCallback() {
            @Override
            public void apply(Log log) {
                // The time value is expected in a message after the one holding "Duration:". The
                // checks below run in this order so that the tag message itself is never parsed.
                String message = log.getMessage();
                //if request type is join we should check the received messages from session
                if (requestInfo.REQUEST_TYPE == RequestInfo.TYPE.JOIN) {
                    //the below two items is received from mobile-ffmpeg (Duration of current file to join and duration of final file to join)
                    if (duration_is_ready && DURATION == null) {
                        getValidDuration(message);
                    }
                    // For JOIN every "Duration:" tag re-arms parsing, so the time that follows
                    // each input's tag is added to TOTAL_DURATION, and the total is the sum over
                    // all joined files.
                    if (message.contains(TAG_DURATION)) {
                        duration_is_ready = true;
                        DURATION = null;
                    }
                } else {
                    //the below two items is received from mobile-ffmpeg (Duration of current file and duration of final file)
                    if (duration_is_ready && DURATION == null) {
                        getValidDuration(message);
                    }
                    // Other types arm parsing only once, so only the first reported duration
                    // counts.
                    if (!duration_is_ready && message.contains(TAG_DURATION)) {
                        duration_is_ready = true;
                    }
                }
                //if request status is cancelled we should not show notifications on notification bar and broadcast messages to activity
                if (REQUEST_STATUS == STATUS.WORKING) {
                    broadcast();
                }

                android.util.Log.d(SERVICE_TAG, log.getMessage());
            }
        });
        //to detect duration progress
        FFmpegKitConfig.enableStatisticsCallback(new StatisticsCallback() {
            @Override
            public void apply(Statistics statistics) {
                SIZE = statistics.getSize();
                CURRENT_DURATION = statistics.getTime();
                // TOTAL_DURATION is built by the log callback. For example, 30000 ms done of
                // 120000 ms gives 25. While it is still 0 the division yields Infinity or NaN,
                // which the int cast turns into Integer.MAX_VALUE or 0.
                PROGRESS = (int) ((double) CURRENT_DURATION / TOTAL_DURATION * 100);
                //if request status is cancelled we should not show notifications on notification bar and broadcast message to activity
                if (REQUEST_STATUS == STATUS.WORKING) {
                    broadcast();
                }
            }
        });
        // Fills the file fields and generated_file that broadcast() later uses to record or delete
        // the output.
        String[] command = getCommand(requestInfo);
        // An unknown request type ends here as FAILED; broadcast() then moves straight on to the
        // next queued request on this same thread.
        if (command == null) {//error occurred
            REQUEST_STATUS = STATUS.FAILED;
            broadcast();
            return;
        }
        Session session = FFmpegKit.executeAsync(command, new ExecuteCallback() {
            @Override
            public void apply(Session session) {
                if (ReturnCode.isSuccess(session.getReturnCode())) {//if finished successfully
                    PROGRESS = 100;
                    REQUEST_STATUS = STATUS.FINISHED;
                    broadcast();

                } else if (ReturnCode.isCancel(session.getReturnCode())) {//if task is cancelled
                    REQUEST_STATUS = STATUS.CANCELLED;
                    broadcast();

                } else {//if failed
                    REQUEST_STATUS = STATUS.FAILED;
                    broadcast();
                }
            }
        });
        // Set only after executeAsync returns. Until then it stays -1, and cancel broadcasts are
        // ignored.
        EXECUTION_ID = session.getSessionId();
    }

    // to get and validate duration of file
    public void getValidDuration(String line) {
        if (line.contains(":")) {
            DURATION = line;
            // Adds instead of assigning so JOIN can sum several inputs. A time that fails to parse
            // adds 0 but still sets DURATION, which ends the search.
            TOTAL_DURATION = TOTAL_DURATION + RequestUtility.convertTimeToMillisecond(DURATION);

        }
    }

    // to send broadcasts among list-mainActivity
    public synchronized void broadcast() {
        if (REQUEST_STATUS == STATUS.WORKING) {
            notification_builder.setContentTitle(FILE_NAME);
            // Clears the progress bar; progress is shown only as percentage text.
            notification_builder.setProgress(0, 0, false);
            notification_builder.setContentText(PROGRESS + "%");
            notification_manager.notify(NOTIFICATION_ID, notification_builder.build());
        } else if (REQUEST_STATUS == STATUS.FINISHED) {
            FileHelper.addFileToUserGallery(this, DESTINATION_FILE_PATH);
            Media media = new Media();
            if (DeviceInfo.isLegacyDevice()) {
                media.MEDIA_FILE_PATH = DESTINATION_FILE_PATH;
            } else {
                // On non-legacy devices the output is recorded by its document URI, so
                // generated_file must be set for every request.
                media.MEDIA_FILE_PATH = generated_file.getUri().toString();
            }
            db.insertMedia(media, this);
            notification_manager.cancel(NOTIFICATION_ID);
        } else if (REQUEST_STATUS == STATUS.CANCELLED) {
            if (DeviceInfo.isLegacyDevice()) {
                File f = new File(DESTINATION_FILE_PATH);
                if (f.exists()) f.delete();
            } else {
                if (generated_file != null) {
                    DocumentFile documentFile = DocumentFile.fromSingleUri(this, generated_file.getUri());
                    // Only a document that still exists and is readable and writable is deleted;
                    // any other is left in place.
                    if (documentFile.exists() && documentFile.canRead() && documentFile.canWrite()) {
                        documentFile.delete();
                    }
                }
            }
            notification_manager.cancel(NOTIFICATION_ID);
        } else if (REQUEST_STATUS == STATUS.FAILED) {
            if (DeviceInfo.isLegacyDevice()) {
                File f = new File(DESTINATION_FILE_PATH);
                if (f.exists()) f.delete();
            } else {
                if (generated_file != null) {
                    DocumentFile documentFile = DocumentFile.fromSingleUri(this, generated_file.getUri());
                    if (documentFile.exists() && documentFile.canRead() && documentFile.canWrite()) {
                        documentFile.delete();
                    }
                }
            }
            notification_manager.cancel(NOTIFICATION_ID);

        } else if (REQUEST_STATUS == STATUS.END) {

        }
        // Sent for every status, including END; receivers tell them apart by BROADCAST_STATUS.
        Intent _intent = new Intent();
        _intent.setAction(REQUEST_BROADCAST);
        _intent.putExtra(BROADCAST_STATUS, REQUEST_STATUS.name());//  working,failed,cancelled,finished
        _intent.putExtra(BROADCAST_FILE_NAME, FILE_NAME);// name of the output file
        _intent.putExtra(BROADCAST_CURRENT_DURATION, CURRENT_DURATION);// duration:59000, cursor is in the 59000 of current working file
        _intent.putExtra(BROADCAST_SIZE, SIZE);// size
        _intent.putExtra(BROADCAST_PROGRESS, PROGRESS);// progress in percent
        _intent.putExtra(BROADCAST_REQUEST_TYPE, REQUEST_TYPE);//CUT,JOIN,CONVERT
        _intent.putExtra(BROADCAST_EXECUTION_ID, EXECUTION_ID);
        sendBroadcast(_intent);
        // Once a finished, cancelled or failed request is reported, the next queued request
        // starts; when none is left this reports END and stops the service.
        if (REQUEST_STATUS == STATUS.FINISHED || REQUEST_STATUS == STATUS.CANCELLED || REQUEST_STATUS == STATUS.FAILED)
            handleRequest();// handle next requests
    }

    /**
     * Sent by name as the BROADCAST_STATUS extra, so renaming a constant changes what receivers
     * see.
     */
    public enum STATUS {
        WORKING, FAILED, CANCELLED, FINISHED,UPDATE_LIST, END
    }

    private BroadcastReceiver conversions_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case BROADCAST_CANCEL_CONVERSION:
                    // The cancel broadcast carries no ID; it stops whichever session was started
                    // last, if any.
                    if (EXECUTION_ID != -1) {
                        FFmpegKit.cancel(EXECUTION_ID);
                    }
                    break;
            }
        }
    };
}
