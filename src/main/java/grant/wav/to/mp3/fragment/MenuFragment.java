/*
 * Runs the app's main menu screen, where each entry first asks for storage access and then opens
 * the cutter, the merger, a batch picker for WAV files or a recording dialog. The recording dialog
 * is a small state machine over isRecording, isPlaying and isPause. A WaveRecorder writes a take
 * to FILE_PATH, an AudioPlayer plays it back, and one java.util.Timer ticks the elapsed-seconds
 * label for whichever of the two is active. On legacy devices the take is written straight into
 * the chosen folder. On newer devices it is written under the app's external files directory and
 * copied into a user-picked document tree when recording stops, and share and delete then use that
 * copy's URI. Every step reaches the host activity, its pickers and the shared file list through
 * MainActivityContext, so that singleton must hold a live activity.
 */
package grant.wav.to.mp3.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.devbrackets.android.exomedia.AudioPlayer;
import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;
import com.github.squti.androidwaverecorder.WaveRecorder;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import grant.wav.to.mp3.BatchPickerActivity;
import grant.wav.to.mp3.CutterActivity;
import grant.wav.to.mp3.MergerActivity;
import grant.wav.to.mp3.R;
import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.file.FileFinder;
import grant.wav.to.mp3.file.FileFolderPicker;
import grant.wav.to.mp3.file.FileFolderPickerLegacy;
import grant.wav.to.mp3.file.FileHelper;
import grant.wav.to.mp3.file.RecordingAccess;
import grant.wav.to.mp3.file.StorageAccess;
import grant.wav.to.mp3.model.MyFile;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.DialogUtility;
import grant.wav.to.mp3.utility.FileManager;
import grant.wav.to.mp3.utility.MenuOptions;
import grant.wav.to.mp3.utility.PreferenceUtility;
import grant.wav.to.mp3.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.io.FilenameUtils;

public class MenuFragment extends Fragment {

    /**
     * Only names ending in a suffix from this array pass the pickers' filters. FILE_EXTENSION is a
     * compile-time constant, so this array still gets "wav" even though it is declared above that
     * field.
     */
    protected static final String[] FILE_EXTENSIONS = {MenuFragment.FILE_EXTENSION};
    public static final String FILE_EXTENSION = "wav";

    /**
     * Preference key for the output tree URI: pickRecordFolder saves it and record() reads it
     * back, so later recording dialogs start with the last folder chosen.
     */
    private final static String CACHE_SELECTED_STORAGE_URI = "CACHE_SELECTED_STORAGE_URI";

    View view;

    /**
     * Holds the open recording dialog and is set to null when the dialog is dismissed.
     * updateTimer, recordSettings and the folder pickers check it before touching its views, while
     * restart(), setLegacyRecordPath and the button handlers expect it to be set.
     */
    Dialog recorder_dialog = null;
    /**
     * At most one timer exists at a time, because startTimer always cancels the previous one
     * first.
     */
    Timer timer = null;
    /**
     * A recorder is created on the first record tap of a take and reset to null after
     * stopRecording, so each take gets a fresh recorder whose config the custom settings are
     * applied to.
     */
    WaveRecorder recorder = null;
    AudioPlayer player = null;

    /**
     * Playback position in the player's units, saved on pause and sought back to on resume.
     */
    long player_position = 0;
    /**
     * Each counter goes up by one per timer tick, so it counts ticks rather than reading the
     * recorder's or player's own clock.
     */
    int recorderSecondsElapsed = 0;
    int playerSecondsElapsed = 0;

    /**
     * Together these flags select the dialog's state: recording, playing, paused playback, or
     * idle. record() and restart() clear all three.
     */
    boolean isRecording = false;
    boolean isPlaying = false;
    boolean isPause = false;

    /**
     * DESTINATION_FILE_PATH and FILE_NAME make up FILE_PATH, the file the recorder writes and the
     * player reads. FILE_PATH_URI is set only on non-legacy devices, once a take has been copied
     * into the chosen folder.
     */
    String FILE_NAME = null;
    String EXTENSION = null;
    String DESTINATION_FILE_PATH = null;
    String FILE_PATH = null;
    String FILE_PATH_URI = null;

    /**
     * Both values are changed by the dialog's radio buttons. They take effect only when record is
     * tapped while CUSTOM is selected.
     */
    RECORDER_SETTINGS recorder_setting = RECORDER_SETTINGS.DEFAULT;
    ENCODER recorder_encoder = ENCODER.PCM_16;

    /**
     * These are static, so the chosen folder outlives this fragment instance. The folder is a file
     * system path on legacy devices and a document tree URI string otherwise, and the record
     * button refuses to start while it is null.
     */
    private static String SELECTED_FOLDER_FOR_RECORDING;
    private static String SELECTED_FOLDER_FOR_RECORDING_NAME;

    RecyclerView rv = null;

    /**
     * Inflates the menu layout and wires each of the four entries to its own storage-access flow.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState) {

        view = inflater.inflate(R.layout.fragment_menu, container, false);

        rv = view.findViewById(R.id.rv);

        AppCompatButton pick_file = view.findViewById(R.id.select_file);
        pick_file.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Every handler in this class hides the tapped view and runs the action 50 ms
                // later on the main thread's queue. An INVISIBLE view receives no touch events, so
                // a second tap inside that window is ignored and the action runs once.
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        pickFile();
                    }
                }, 50L);

            }
        });

        LinearLayout record = view.findViewById(R.id.record_holder);
        record.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        requestStorageAccessToRecordAudio();
                    }
                }, 50L);

            }
        });

        LinearLayout cut = view.findViewById(R.id.cut_holder);
        cut.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        requestStorageAccessToCut();
                    }
                }, 50L);
            }
        });

        LinearLayout merge = view.findViewById(R.id.merge_holder);
        merge.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        requestStorageAccessToMerge();
                    }
                }, 50L);
            }
        });

        return view;
    }

    /**
     * The cutter opens only when access is granted. A refusal leaves the menu as it is.
     */
    private void requestStorageAccessToCut() {
        StorageAccess.requestStorageAccess(MainActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (granted)
                    startActivity(new Intent(MainActivityContext.instance().activity, CutterActivity.class));
            }
        });
    }

    /**
     * Same flow as the cutter entry, but it opens the merger.
     */
    private void requestStorageAccessToMerge() {
        StorageAccess.requestStorageAccess(MainActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (granted)
                    startActivity(new Intent(MainActivityContext.instance().activity, MergerActivity.class));
            }
        });
    }

    /**
     * Once access is granted, legacy devices use the path-based picker and newer devices use the
     * host activity's document picker. Both routes end in BatchPickerActivity or a wrong-file
     * prompt.
     */
    public void pickFile() {
        StorageAccess.requestStorageAccess(MainActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (granted) {
                    if (DeviceInfo.isLegacyDevice())
                        pickFilesLegacy();
                    else
                        pickFiles();
                }
            }
        });
    }

    /**
     * Keeps the absolute paths that end in a listed extension, ignoring case. For example,
     * "Take.WAV" lower-cases to "take.wav" and is kept, while "take.mp3" is dropped.
     */
    private void pickFilesLegacy() {
        FileFolderPickerLegacy.pickFile(MainActivityContext.instance().activity, FileFolderPickerLegacy.FilePickerMode.MULTIPLE, new FileFolderPickerLegacy.OnFileSelectedListener() {
            @Override
            public void onFileSelected(List<File> file_list) {
                // An empty selection ends here with no dialog at all.
                if (file_list.size() != 0) {
                    ArrayList<String> select_files_list = new ArrayList<>();

                    for (File file : file_list) {
                        boolean is_file_valid = false;

                        // Check If Valid File
                        for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
                            if (file.getAbsolutePath().toLowerCase(Locale.getDefault()).endsWith("." + FILE_EXTENSIONS[i])) {
                                is_file_valid = true;
                                break;
                            }
                        }

                        if (is_file_valid)
                            select_files_list.add(file.getAbsolutePath());
                    }

                    // ArrayList is Serializable, so this putExtra overload stores the list as a
                    // Serializable extra under "FILES", and the receiving activity must read it
                    // back that way.
                    if (select_files_list.size() > 0)
                        MainActivityContext.instance().activity.startActivity(new Intent(MainActivityContext.instance().activity, BatchPickerActivity.class).putExtra("FILES", select_files_list));
                    else {
                        // isDestroyed exists only from API 17, so older releases fall back to
                        // isFinishing. Either way, no dialog is shown on an activity that is going
                        // away, because showing one there fails.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (MainActivityContext.instance().activity.isDestroyed())
                                return;
                        } else {
                            if (MainActivityContext.instance().activity.isFinishing())
                                return;
                        }
                        // Reached only when files were chosen but none of them ends in .wav.
                        DialogUtility.showDialog(MainActivityContext.instance().activity, getString(R.string.prompt_wrong_file));
                    }
                }
            }
        });
    }

    private void pickFiles() {
        MainActivityContext.instance().activity.picker.pickFile(FileFolderPicker.FilePickerMode.MULTIPLE, "*/*", new FileFolderPicker.OnFileSelectedListener() {
            @Override
            public void onFileSelected(ArrayList<String> files) {
                // Unlike the legacy picker, an empty non-null list goes on to the wrong-file
                // prompt, while a null list does nothing.
                if (files != null) {
                    ArrayList<String> select_files_list = new ArrayList<>();

                    for (String file_url : files) {
                        boolean is_file_valid = false;

                        // Entries whose document cannot be resolved or no longer exists are
                        // skipped silently.
                        DocumentFile file = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, Uri.parse(file_url));

                        if (file != null && file.exists()) {
                            // A document with no name gets "", which never ends in ".wav", so it
                            // is dropped.
                            String file_name = (file.getName() == null) ? "" : file.getName();

                            // Check If Valid File
                            for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
                                if (file_name.toLowerCase(Locale.getDefault()).endsWith("." + FILE_EXTENSIONS[i])) {
                                    is_file_valid = true;
                                    break;
                                }
                            }
                            if (is_file_valid)
                                select_files_list.add(file_url);
                        }
                    }

                    if (select_files_list.size() > 0)
                        MainActivityContext.instance().activity.startActivity(new Intent(MainActivityContext.instance().activity, BatchPickerActivity.class).putExtra("FILES", select_files_list));
                    else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (MainActivityContext.instance().activity.isDestroyed())
                                return;
                        } else {
                            if (MainActivityContext.instance().activity.isFinishing())
                                return;
                        }
                        DialogUtility.showDialog(MainActivityContext.instance().activity, getString(R.string.prompt_wrong_file));
                    }
                }
            }
        });
    }

    /**
     * Storage access is asked first and microphone access only after it is granted. record() runs
     * only when both are granted.
     */
    private void requestStorageAccessToRecordAudio() {
        StorageAccess.requestStorageAccess(MainActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (granted)
                    recordAudio();
            }
        });
    }

    private void recordAudio() {
        RecordingAccess.requestRecordAccess(MainActivityContext.instance().activity, new RecordingAccess.OnRecordAccessListener() {
            @Override
            public void onRecordAccessResult(boolean granted) {
                if (granted)
                    record();
            }
        });
    }

    /**
     * Prepares a fresh take: it resets counters and flags, picks the file to record into, then
     * builds and shows the dialog and binds every control. The dialog's views are looked up only
     * after show(), because an AlertDialog's content is not there before that.
     */
    private void record() {
        recorderSecondsElapsed = 0;
        playerSecondsElapsed = 0;
        isRecording = false;
        isPlaying = false;
        isPause = false;

        if (player == null)
            player = new AudioPlayer(MainActivityContext.instance().activity);

        // create file with audio extension
        FILE_NAME = "record";
        // FILE_NAME starts as the base "record" and is then replaced by the value
        // generateFileNameLegacy returns. That value is appended to the folder with no extension
        // added, so it has to be a complete file name.
        EXTENSION = ".wav";

        if (DeviceInfo.isLegacyDevice()) {

            // Legacy: FileHelper.MUSIC is the first target, and the folder block further down may
            // move the take to the selected folder.
            DESTINATION_FILE_PATH = FileHelper.MUSIC + File.separator;
            FILE_NAME = FileHelper.generateFileNameLegacy(DESTINATION_FILE_PATH, FILE_NAME, EXTENSION);

        } else {

            // Non-legacy: the take is recorded into the first app-specific external directory and
            // is copied to the user's folder only when recording stops.
            File[] folders = MainActivityContext.instance().activity.getExternalFilesDirs(null);

            DESTINATION_FILE_PATH = folders[0].getAbsolutePath() + File.separator;

            FILE_PATH = DESTINATION_FILE_PATH + FILE_NAME + EXTENSION;

            // A leftover "record.wav" in that directory is removed before a new name is generated
            // there.
            if (new File(FILE_PATH).exists())
                new File(FILE_PATH).delete();

            if (folders.length > 0)
                FILE_NAME = FileHelper.generateFileNameLegacy(folders[0].getAbsolutePath(), FILE_NAME, EXTENSION);

        }

        // Worked example: directory "<dir>/" with returned name N gives FILE_PATH "<dir>/N".
        FILE_PATH = DESTINATION_FILE_PATH + FILE_NAME;

        LinearLayout view = new LinearLayout(MainActivityContext.instance().activity);
        View.inflate(MainActivityContext.instance().activity, R.layout.dialog_record, view);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityContext.instance().activity);
        // The dialog is not cancelable, so back presses and outside taps leave it open. Only the
        // Cancel button closes it, and that dismissal runs the cleanup below.
        builder.setView(view)
                .setCancelable(false)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        // Clearing the field first makes later timer ticks and folder callbacks
                        // skip the dialog's views.
                        recorder_dialog = null;
                        stopTimer();

                        // An active recording is stopped when the dialog closes. Exceptions are
                        // only printed, so the player cleanup that follows still runs.
                        if (recorder != null && isRecording) {
                            try {
                                recorder.stopRecording();
                                recorder = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }

                        // The player is stopped and released only while it is playing. It is then
                        // set to null, so record() builds a new one next time.
                        if (player != null && isPlaying) {
                            try {
                                player.stopPlayback();
                                player.release();
                                player = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        recorder_dialog = builder.create();

        // Same lifecycle guard as the pickers: when the activity is gone, nothing is shown and no
        // controls are bound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (MainActivityContext.instance().activity.isDestroyed())
                return;
        } else {
            if (MainActivityContext.instance().activity.isFinishing())
                return;
        }

        recorder_dialog.show();

        ((RadioButton) recorder_dialog.findViewById(R.id.custom_recording)).setOnCheckedChangeListener(recorder_settings);
        ((RadioButton) recorder_dialog.findViewById(R.id.default_recording)).setOnCheckedChangeListener(recorder_settings);

        ((RadioButton) recorder_dialog.findViewById(R.id.pcm_8)).setOnCheckedChangeListener(encoder);
        ((RadioButton) recorder_dialog.findViewById(R.id.pcm_16)).setOnCheckedChangeListener(encoder);

        // Legacy devices show the full path being written. Newer devices show only the name, since
        // the written path is app-private and the take is copied elsewhere afterwards.
        if (DeviceInfo.isLegacyDevice())
            ((TextView) recorder_dialog.findViewById(R.id.file_path)).setText(FILE_PATH);
        else
            ((TextView) recorder_dialog.findViewById(R.id.file_path)).setText(FILE_NAME);

        // FileHelper.MUSIC becomes the output folder only if it exists as a directory. Otherwise
        // the value kept from an earlier dialog, if any, stays.
        if (DeviceInfo.isLegacyDevice()) {
            String path = FileHelper.MUSIC;
            File folder = new File(path);
            if (folder.isDirectory()) {
                SELECTED_FOLDER_FOR_RECORDING = path;
                ((TextView) recorder_dialog.findViewById(R.id.selected_picture_path)).setText(SELECTED_FOLDER_FOR_RECORDING);
            }
            // The take goes to the folder that the dialog shows, Music or one kept from earlier.
            if (SELECTED_FOLDER_FOR_RECORDING != null)
                setLegacyRecordPath(SELECTED_FOLDER_FOR_RECORDING);
        } else {

            // Non-legacy: the tree URI saved by pickRecordFolder is reused only while read and
            // write access to it still holds and it is still a writable directory. If that check
            // fails, the static folder keeps whatever value it already had.
            String CACHED_FOLDER_PATH = PreferenceUtility.getStringPreference(MainActivityContext.instance().activity, CACHE_SELECTED_STORAGE_URI, null);

            if (CACHED_FOLDER_PATH != null) {
                Uri selected_folder = Uri.parse(CACHED_FOLDER_PATH);

                if (StorageAccess.canReadAndWriteUri(MainActivityContext.instance().activity, selected_folder)) {
                    DocumentFile folder = DocumentFile.fromTreeUri(MainActivityContext.instance().activity, Uri.parse(CACHED_FOLDER_PATH));
                    if (folder.canWrite() && folder.isDirectory()) {
                        SELECTED_FOLDER_FOR_RECORDING = folder.getUri().toString();
                        SELECTED_FOLDER_FOR_RECORDING_NAME = folder.getName();
                        ((TextView) recorder_dialog.findViewById(R.id.selected_picture_path)).setText(".../" + folder.getName() + "/");
                    }
                }
            }

        }

        // Select path waits 100 ms instead of 50 ms but otherwise follows the same
        // hide-and-restore pattern.
        recorder_dialog.findViewById(R.id.select_path).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        v.setVisibility(View.VISIBLE);

                        selectRecordOutputFolder();
                    }
                }, 100L);
            }
        });

        recorder_dialog.findViewById(R.id.record).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);

                        // Recording cannot start until an output folder is set, so the prompt asks
                        // the user to choose one first.
                        if (SELECTED_FOLDER_FOR_RECORDING == null) {
                            DialogUtility.showDialog(MainActivityContext.instance().activity, getString(R.string.select_output_folder));
                            return;
                        }

                        // Stop branch: it ends the take, resets the label, swaps the record button
                        // for restart, play, delete and share, and then registers the finished
                        // take.
                        if (isRecording) {

                            // STOP RECORDING

                            try {
                                recorder.stopRecording();
                                recorder = null;
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            isRecording = false;
                            stopTimer();
                            ((TextView) recorder_dialog.findViewById(R.id.timer)).setText("00:00:00");
                            ((FloatingActionButton) recorder_dialog.findViewById(R.id.record)).setImageResource(R.drawable.circle_white);
                            recorder_dialog.findViewById(R.id.record).setVisibility(View.GONE);
                            recorder_dialog.findViewById(R.id.restart).setVisibility(View.VISIBLE);
                            recorder_dialog.findViewById(R.id.play).setVisibility(View.VISIBLE);
                            recorder_dialog.findViewById(R.id.delete).setVisibility(View.VISIBLE);
                            recorder_dialog.findViewById(R.id.share).setVisibility(View.VISIBLE);

                            // On non-legacy devices this call also copies the take to the chosen
                            // folder and sets FILE_PATH_URI, which share and delete rely on.
                            insertRecordingsToMediaList(false);

                        } else {

                            // START RECORDING

                            ((FloatingActionButton) recorder_dialog.findViewById(R.id.record)).setImageResource(R.drawable.stop_);

                            // The new recorder is bound to the current FILE_PATH. restart() picks
                            // a new path before the next take.
                            if (recorder == null)
                                recorder = new WaveRecorder(FILE_PATH);

                            // CUSTOM writes encoding, channels and sample rate into this
                            // recorder's config before it starts. DEFAULT leaves the library's own
                            // config untouched.
                            if (recorder_setting == RECORDER_SETTINGS.CUSTOM) {
                                // SETTINGS

                                if (recorder_encoder == ENCODER.PCM_8) {
                                    // PCM_8 and PCM_16 map to Android's 8-bit and 16-bit PCM
                                    // encodings.
                                    recorder.getWaveConfig().setAudioEncoding(AudioFormat.ENCODING_PCM_8BIT);
                                } else if (recorder_encoder == ENCODER.PCM_16) {
                                    recorder.getWaveConfig().setAudioEncoding(AudioFormat.ENCODING_PCM_16BIT);
                                }

                                // Spinner position 0 means mono and position 1 means stereo. Any
                                // other position leaves the config's channels as they were.
                                int selectedPosition = ((Spinner) recorder_dialog.findViewById(R.id.channel)).getSelectedItemPosition();

                                if (selectedPosition == 0)
                                    recorder.getWaveConfig().setChannels(AudioFormat.CHANNEL_IN_MONO);
                                else if (selectedPosition == 1)
                                    recorder.getWaveConfig().setChannels(AudioFormat.CHANNEL_IN_STEREO);

                                // The item text carries a " Hz" suffix: for example, "44100 Hz"
                                // becomes "44100" and then 44100. Text that is not a number after
                                // removing the suffix throws NumberFormatException here.
                                String frequency = ((Spinner) recorder_dialog.findViewById(R.id.frequency)).getSelectedItem().toString();

                                recorder.getWaveConfig().setSampleRate(Integer.valueOf(frequency.replace(" Hz", "")));
                            }

                            // The timer starts together with the recording. Its first tick fires
                            // immediately, so the label reads one second straight away.
                            recorder.startRecording();
                            isRecording = true;
                            startTimer();
                        }

                    }
                }, 50L);
            }
        });

        // Play switches among three cases: pause while playing, resume while paused, and otherwise
        // a fresh start from the file.
        recorder_dialog.findViewById(R.id.play).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);

                        if (isPlaying) {

                            // PAUSE PLAYING

                            if (player != null) {
                                // The position is read before pausing so that resume can seek back
                                // to it.
                                player_position = player.getCurrentPosition();
                                player.pause();
                            }

                            stopTimer();
                            isPlaying = false;
                            isPause = true;
                            ((FloatingActionButton) recorder_dialog.findViewById(R.id.play)).setImageResource(R.drawable.play_);
                            recorder_dialog.findViewById(R.id.record).setVisibility(View.GONE);
                            recorder_dialog.findViewById(R.id.restart).setVisibility(View.VISIBLE);
                            recorder_dialog.findViewById(R.id.play).setVisibility(View.VISIBLE);
                            recorder_dialog.findViewById(R.id.share).setVisibility(View.VISIBLE);
                            recorder_dialog.findViewById(R.id.delete).setVisibility(View.VISIBLE);

                        } else {

                            // RESUME PLAYING

                            if (isPause) {

                                // Resume seeks to the saved position and keeps counting from the
                                // previous playerSecondsElapsed, which the pause left unchanged.
                                if (player != null) {
                                    player.seekTo(player_position);
                                    player.start();
                                }
                                isPlaying = true;
                                isPause = false;
                                startTimer();
                                ((FloatingActionButton) recorder_dialog.findViewById(R.id.play)).setImageResource(R.drawable.pause_);

                            } else {

                                // PLAY PLAYING

                                if (player != null && new File(FILE_PATH).exists()) {
                                    // A fresh start happens only when the take's file exists.
                                    // Playback begins in onPrepared, so isPlaying, the icon and
                                    // the timer change once the source is ready, not at the tap.
                                    player.setDataSource(Uri.parse(FILE_PATH));

                                    player.setOnPreparedListener(new OnPreparedListener() {
                                        @Override
                                        public void onPrepared() {

                                            player.start();

                                            isPlaying = true;
                                            playerSecondsElapsed = 0;
                                            ((TextView) recorder_dialog.findViewById(R.id.timer)).setText("00:00:00");
                                            ((FloatingActionButton) recorder_dialog.findViewById(R.id.play)).setImageResource(R.drawable.pause_record);

                                            startTimer();
                                        }
                                    });

                                    // Completion clears the flags and restores the play icon.
                                    // updateTimer's finished branch can reach the same state first
                                    // when it sees the player has stopped.
                                    player.setOnCompletionListener(new OnCompletionListener() {
                                        @Override
                                        public void onCompletion() {
                                            isPlaying = false;
                                            isPause = false;
                                            ((FloatingActionButton) recorder_dialog.findViewById(R.id.play)).setImageResource(R.drawable.play_);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }, 50L);
            }
        });

        recorder_dialog.findViewById(R.id.restart).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        restart();
                    }
                }, 50L);
            }
        });

        recorder_dialog.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);
                        deleteFileDialog();
                    }
                }, 50L);
            }
        });

        recorder_dialog.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                view.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        view.setVisibility(View.VISIBLE);

                        // Legacy shares the recorded path. Newer devices share the copy's URI,
                        // which stays null until a take has been stopped and copied.
                        if (DeviceInfo.isLegacyDevice())
                            MenuOptions.shareFile(MainActivityContext.instance().activity, FILE_PATH);
                        else
                            MenuOptions.shareFile(MainActivityContext.instance().activity, FILE_PATH_URI);
                    }
                }, 50L);
            }
        });
    }

    /**
     * Puts the finished take at index 0 of the shared file list so it is listed first, then
     * rebuilds the directories and refreshes the activity. When error_occurred is true, both
     * branches skip all of this.
     */
    private void insertRecordingsToMediaList(boolean error_occurred) {
        if (FILE_PATH == null)
            return;
        else {
            // Legacy lists FILE_PATH itself, because the take was already written into the chosen
            // folder.
            if (DeviceInfo.isLegacyDevice()) {
                if (!error_occurred) {
                    FileList.instance().file_list.add(0, FILE_PATH);

                    FileFinder.generateDirectories(MainActivityContext.instance().activity);
                    MainActivityContext.instance().activity.refresh();
                }
            } else {
                if (error_occurred)
                    return;

                // Non-legacy: the file is copied from the app directory into the chosen tree. A
                // null result lists nothing and leaves FILE_PATH_URI at its previous value.
                Uri file_uri = FileHelper.copyRecordingToDirectory(MainActivityContext.instance().activity, "record", ".wav", FILE_PATH, SELECTED_FOLDER_FOR_RECORDING);
                if (file_uri != null) {
                    FILE_PATH_URI = file_uri.toString();
                    DocumentFile df = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, file_uri);
                    FileList.instance().file_list.add(0, file_uri.toString());

                    MyFile my_file = new MyFile();

                    my_file.FILE_URI = file_uri.toString();
                    my_file.FILE_NAME = df.getName();
                    my_file.FILE_SIZE = df.length();
                    my_file.FILE_LAST_MODIFIED = df.lastModified();
                    // This is a display path built from the folder's name, not a real location: a
                    // folder named Rec gives "/storage/Rec/".
                    my_file.FILE_PATH = "/storage/" + SELECTED_FOLDER_FOR_RECORDING_NAME + "/";

                    FileList.instance().file_list_data.add(my_file);

                    FileFinder.generateDirectories(MainActivityContext.instance().activity);
                    MainActivityContext.instance().activity.refresh();
                }
            }
        }
    }

    /**
     * Choosing a folder also goes through storage access first, then uses the picker that matches
     * the device type.
     */
    private void selectRecordOutputFolder() {
        StorageAccess.requestStorageAccess(MainActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (granted) {
                    if (DeviceInfo.isLegacyDevice())
                        pickRecordFolderLegacy();
                    else
                        pickRecordFolder();
                }
            }
        });
    }

    /**
     * A picked tree is accepted only if it is writable. It then becomes the output folder, is
     * shown in the dialog if the dialog is open, and is saved under CACHE_SELECTED_STORAGE_URI for
     * later dialogs. A null URI changes nothing.
     */
    private void pickRecordFolder() {
        MainActivityContext.instance().activity.picker.pickFolder(new FileFolderPicker.OnFolderSelectedListener() {
            @Override
            public void onFolderSelected(Uri folder_url) {
                if (folder_url != null) {

                    DocumentFile folder = DocumentFile.fromTreeUri(MainActivityContext.instance().activity, folder_url);
                    if (folder.canWrite()) {

                        SELECTED_FOLDER_FOR_RECORDING = folder_url.toString();
                        SELECTED_FOLDER_FOR_RECORDING_NAME = folder.getName();

                        if (recorder_dialog != null)
                            ((TextView) recorder_dialog.findViewById(R.id.selected_picture_path)).setText(".../" + folder.getName() + "/");

                        PreferenceUtility.saveStringPreference(MainActivityContext.instance().activity, CACHE_SELECTED_STORAGE_URI, SELECTED_FOLDER_FOR_RECORDING);
                    } else {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            if (MainActivityContext.instance().activity.isDestroyed())
                                return;
                        } else {
                            if (MainActivityContext.instance().activity.isFinishing())
                                return;
                        }

                        // Shown instead when the picked folder is not writable, unless the
                        // activity is already going away.
                        DialogUtility.showDialog(MainActivityContext.instance().activity, MainActivityContext.instance().activity.getString(R.string.app_name) + " " + MainActivityContext.instance().activity.getString(R.string.prompt_cannot_save_to_folder));

                    }

                }
            }
        });
    }

    /**
     * Legacy accepts the returned folder path as it is, with no write check.
     */
    private void pickRecordFolderLegacy() {
        FileFolderPickerLegacy.pickFolder(MainActivityContext.instance().activity, new FileFolderPickerLegacy.OnFolderSelectedListener() {
            @Override
            public void onFolderSelected(String folder) {
                SELECTED_FOLDER_FOR_RECORDING = folder;

                if (recorder_dialog != null) {
                    ((TextView) recorder_dialog.findViewById(R.id.selected_picture_path)).setText(SELECTED_FOLDER_FOR_RECORDING);
                    // A take in progress or already made keeps its path; restart() moves on to the new folder.
                    if (!isRecording && !new File(FILE_PATH).exists())
                        setLegacyRecordPath(folder);
                }
            }
        });
    }

    /** Legacy devices record straight into the given folder, under a free name there. */
    private void setLegacyRecordPath(String folder) {
        // For example, folder "/x" gives DESTINATION_FILE_PATH "/x/" and FILE_PATH "/x/" plus the
        // returned name. The label update below needs recorder_dialog to be set.
        DESTINATION_FILE_PATH = folder + File.separator;
        FILE_NAME = FileHelper.generateFileNameLegacy(DESTINATION_FILE_PATH, "record", EXTENSION);
        FILE_PATH = DESTINATION_FILE_PATH + FILE_NAME;
        ((TextView) recorder_dialog.findViewById(R.id.file_path)).setText(FILE_PATH);
    }

    /**
     * Returns the open dialog to its ready-to-record state with a fresh file name. It stops
     * playback, clears flags and counters, rebuilds the path as record() does, and leaves only the
     * record button visible. recorder_dialog must be non-null.
     */
    private void restart() {
        if (isPlaying) {
            if (player != null) {
                try {
                    player.stopPlayback();
                    player.release();
                    player = null;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            stopTimer();
        }

        // A fresh player is created when the one above was released or none exists.
        if (player == null)
            player = new AudioPlayer(MainActivityContext.instance().activity);

        recorderSecondsElapsed = 0;
        playerSecondsElapsed = 0;
        isRecording = false;
        isPlaying = false;
        isPause = false;

        FILE_NAME = "record";
        EXTENSION = ".wav";
        DESTINATION_FILE_PATH = FileManager.HOME + File.separator;

        if (DeviceInfo.isLegacyDevice()) {
            // Legacy records straight into the selected folder, so each restart generates a new
            // name there.
            DESTINATION_FILE_PATH = SELECTED_FOLDER_FOR_RECORDING + File.separator;
            FILE_NAME = FileHelper.generateFileNameLegacy(DESTINATION_FILE_PATH, FILE_NAME, EXTENSION);
        } else {

            // As in record(): the take goes to the app directory, a leftover "record.wav" is
            // removed, and a new name is generated.
            File[] folders = MainActivityContext.instance().activity.getExternalFilesDirs(null);

            DESTINATION_FILE_PATH = folders[0].getAbsolutePath() + File.separator;

            FILE_PATH = DESTINATION_FILE_PATH + FILE_NAME + EXTENSION;

            if (new File(FILE_PATH).exists())
                new File(FILE_PATH).delete();

            if (folders.length > 0)
                FILE_NAME = FileHelper.generateFileNameLegacy(folders[0].getAbsolutePath(), FILE_NAME, EXTENSION);

        }

        FILE_PATH = DESTINATION_FILE_PATH + FILE_NAME;

        ((TextView) recorder_dialog.findViewById(R.id.timer)).setText("00:00:00");

        if (DeviceInfo.isLegacyDevice())
            ((TextView) recorder_dialog.findViewById(R.id.file_path)).setText(FILE_PATH);
        else
            ((TextView) recorder_dialog.findViewById(R.id.file_path)).setText(FILE_NAME);

        ((FloatingActionButton) recorder_dialog.findViewById(R.id.play)).setImageResource(R.drawable.play_);
        recorder_dialog.findViewById(R.id.record).setVisibility(View.VISIBLE);
        recorder_dialog.findViewById(R.id.restart).setVisibility(View.GONE);
        recorder_dialog.findViewById(R.id.play).setVisibility(View.GONE);
        recorder_dialog.findViewById(R.id.delete).setVisibility(View.GONE);
        recorder_dialog.findViewById(R.id.share).setVisibility(View.GONE);
    }

    /**
     * Schedules a fixed-rate task every 1000 ms, starting at once, on the Timer's own thread.
     * updateTimer hands each tick to the UI thread.
     */
    private void startTimer() {
        stopTimer();

        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateTimer();
            }
        }, 0, 1000);
    }

    /**
     * cancel stops future ticks, purge drops the cancelled task, and the null marks that no timer
     * is running.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * Each tick adds one to the counter of whichever mode is active and shows it. For example,
     * ticks at 0, 1 and 2 s leave recorderSecondsElapsed at 3. The work runs on the UI thread, the
     * same thread as the button handlers that change these flags.
     */
    private void updateTimer() {
        MainActivityContext.instance().activity.runOnUiThread(new Runnable() {
            public void run() {

                if (isRecording) {

                    // RECORDER
                    if (recorder != null) {
                        recorderSecondsElapsed += 1;
                        if (recorder_dialog != null)
                            ((TextView) recorder_dialog.findViewById(R.id.timer)).setText(Utility.formatSeconds(recorderSecondsElapsed));
                    }

                } else if (isPlaying) {

                    if (player != null) {
                        // When the player has stopped by itself, this resets the label and play
                        // icon and stops ticking, reaching the same end state the completion
                        // listener sets.
                        if (player.isPlaying()) {

                            // PLAYING
                            playerSecondsElapsed += 1;

                            if (recorder_dialog != null)
                                ((TextView) recorder_dialog.findViewById(R.id.timer)).setText(Utility.formatSeconds(playerSecondsElapsed));

                        } else {
                            // FINISHED PLAYING
                            isPlaying = false;
                            playerSecondsElapsed = 0;

                            if (recorder_dialog != null) {
                                ((TextView) recorder_dialog.findViewById(R.id.timer)).setText("00:00:00");
                                ((FloatingActionButton) recorder_dialog.findViewById(R.id.play)).setImageResource(R.drawable.play_);
                            }

                            stopTimer();
                        }
                    }

                }
            }
        });
    }

    // ******* RECORDING STOPS HERE ******** //

    public void deleteFileDialog() {

        // On legacy devices the prompt's name comes from the path; on newer devices it comes from
        // the copied document. Before any take is saved, no prompt appears.
        String file_name = null;

        if (DeviceInfo.isLegacyDevice()) {
            if (FILE_PATH == null)
                return;
            file_name = FilenameUtils.getName(FILE_PATH);
        } else {
            if (FILE_PATH_URI == null)
                return;

            file_name = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, Uri.parse(FILE_PATH_URI)).getName();
        }

        // The message is HTML so that the file name and the permanence warning render in bold.
        // Each '' pair prints as literal quote marks around the name.
        String msg = MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_file) + " <b>''" + file_name + "''</b> ?<br><br><b>" + MainActivityContext.instance().activity.getResources().getString(R.string.prompt_action_permanent) + "</b>";

        // FROM_HTML_MODE_LEGACY exists only from API 24, so earlier releases use the one-argument
        // form.
        Spanned confirmation_msg = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(msg);

        new androidx.appcompat.app.AlertDialog.Builder(MainActivityContext.instance().activity)
                .setCancelable(false)
                .setMessage(confirmation_msg)
                .setNegativeButton(MainActivityContext.instance().activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(MainActivityContext.instance().activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The delete uses the same kind of reference the prompt took its name
                        // from: a path on legacy devices, a document URI otherwise.
                        if (DeviceInfo.isLegacyDevice())
                            deleteFileLegacy(FILE_PATH);
                        else
                            deleteFile(FILE_PATH_URI);
                    }
                })
                .create()
                .show();
    }

    /**
     * Deletes the copy in the chosen folder through its document URI and reports the result in a
     * toast. restart() then prepares a new take whether or not the delete worked.
     */
    private void deleteFile(String file_uri) {
        Uri toDelete = Uri.parse(file_uri);

        DocumentFile df = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, toDelete);

        String file_name = df.getName();

        // The name is read before deleting, because it is needed for both toasts afterwards.
        if (df.delete()) {
            String msg = "''" + file_name + "'' " + MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);
            Toast.makeText(MainActivityContext.instance().activity, msg, Toast.LENGTH_SHORT).show();
            FileList.instance().file_list.remove(file_uri);

            // The list may hold the take under its media store URI, so it is refreshed either way.
            MainActivityContext.instance().activity.refresh();
        } else {
            String msg = MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_fail) + " ''" + file_name + "''";
            Toast.makeText(MainActivityContext.instance().activity, msg, Toast.LENGTH_SHORT).show();
        }

        restart();
    }

    /**
     * Legacy counterpart that works on the file path. The list is changed and refreshed only when
     * it actually held that path.
     */
    public void deleteFileLegacy(String full_file_path) {
        String file_name = FilenameUtils.getName(full_file_path);
        boolean retVal = FileHelper.deleteFile(full_file_path);

        if (retVal) {
            String msg = "''" + file_name + "'' " + MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_success);
            Toast.makeText(MainActivityContext.instance().activity, msg, Toast.LENGTH_SHORT).show();
            // After a successful delete, a path the list never held leaves the list and the screen
            // untouched.
            if (FileList.instance().file_list.contains(full_file_path)) {

                FileList.instance().file_list.remove(full_file_path);

                MainActivityContext.instance().activity.refresh();

            }
        } else {
            String msg = MainActivityContext.instance().activity.getResources().getString(R.string.prompt_delete_fail) + " ''" + file_name + "''";
            Toast.makeText(MainActivityContext.instance().activity, msg, Toast.LENGTH_SHORT).show();
        }

        restart();
    }

    /**
     * Sample width offered in custom mode. The field starts at PCM_16.
     */
    public enum ENCODER {
        PCM_16, PCM_8
    }

    /**
     * DEFAULT keeps the recorder's own config. CUSTOM applies the dialog's encoder, channel and
     * rate choices when recording starts.
     */
    public enum RECORDER_SETTINGS {
        DEFAULT, CUSTOM
    }

    /**
     * Reacts only when a button becomes checked, so unchecking events are ignored.
     */
    CompoundButton.OnCheckedChangeListener recorder_settings = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton btn, boolean checked) {
            if (checked) {
                recordSettings(btn);
            }
        }
    };

    /**
     * Calling setChecked(true) on a button that is already checked fires no further change, so
     * this does not loop back through the listener. It stores the mode and shows or hides the
     * custom options panel; any other id changes nothing.
     */
    public void recordSettings(View view) {
        ((RadioButton) view).setChecked(true);

        switch (view.getId()) {
            case R.id.default_recording:
                recorder_setting = RECORDER_SETTINGS.DEFAULT;
                if (recorder_dialog != null)
                    recorder_dialog.findViewById(R.id.custom_holder).setVisibility(View.GONE);
                break;
            case R.id.custom_recording:
                recorder_setting = RECORDER_SETTINGS.CUSTOM;
                if (recorder_dialog != null)
                    recorder_dialog.findViewById(R.id.custom_holder).setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Same checked-only filter, for the encoder buttons.
     */
    CompoundButton.OnCheckedChangeListener encoder = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton btn, boolean checked) {
            if (checked) {
                encoderSettings(btn);
            }
        }
    };

    /**
     * Stores the sample width for the checked button. Any id other than the two cases leaves
     * recorder_encoder unchanged.
     */
    public void encoderSettings(View view) {
        ((RadioButton) view).setChecked(true);

        switch (view.getId()) {
            case R.id.pcm_8:
                recorder_encoder = ENCODER.PCM_8;
                break;
            case R.id.pcm_16:
                recorder_encoder = ENCODER.PCM_16;
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
