/*
 * Robolectric tests drive MenuFragment's recording dialog through its own buttons. They pick an
 * output folder (a document tree on current devices, a folder list on legacy ones), record a take,
 * play and pause it, and share and delete it. Each step is checked against the file on disk, the
 * FileList cache, the saved storage preference and MenuFragment's private flags, read by
 * reflection. openRecorder must run first in each test, since it sets the activity, fragment and
 * dialog fields that recordTake, playPauseResume and flag use.
 */
package grant.wav.to.mp3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.file.FileHelper;
import grant.wav.to.mp3.fragment.MenuFragment;
import grant.wav.to.mp3.utility.PreferenceUtility;
import phone.PhoneDocumentsProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * main, menu and dialog are filled by openRecorder and shared by every helper; dialog stays the
 * recorder dialog even after alert prompts open over it.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordTest extends FilesTestBase {
    private MainActivity main;
    private MenuFragment menu;
    private Dialog dialog;

    @Before
    public void noFolderKept() {
        // the folder choice is static in MenuFragment: start each test without one
        ReflectionHelpers.setStaticField(MenuFragment.class, "SELECTED_FOLDER_FOR_RECORDING", null);
        // Every data source the shadow player is given reports a 2000 ms duration and no
        // preparation delay, so play can prepare any recorded take without real decoding.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
    }

    /**
     * Opens the recorder on a freshly built MainActivity; it is called again mid-test to get a new
     * activity and dialog.
     */
    private void openRecorder() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The loop keeps the last MenuFragment among the attached fragments; if none is attached
        // menu stays as it was, and flag fails on it.
        for (Object f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof MenuFragment) menu = (MenuFragment) f;
        }
        tap(main.findViewById(R.id.record_holder));
        // The recorder dialog is captured before any prompt opens, because later prompts replace
        // what getLatestDialog returns.
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
    }

    /**
     * Reads one of MenuFragment's private Boolean fields by name, so renaming those fields breaks
     * these tests without a compile error.
     */
    private boolean flag(String name) {
        return ReflectionHelpers.<Boolean>getField(menu, name);
    }

    @Test
    public void recordsIntoThePickedFolderPlaysSharesAndDeletes() throws Exception {
        File folder = new File(storage, "Rec");
        folder.mkdirs();
        openRecorder();

        // without a folder the dialog says to select one
        tap(dialog.findViewById(R.id.record));
        // With no folder chosen, record opens an alert instead of recording; its text sits in the
        // platform message view.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.select_output_folder), message.getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        tap(dialog.findViewById(R.id.select_path));
        // select_path has to start a document-tree picker for a result; the test answers it with
        // the tree of the Rec folder.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.intent.getAction());
        Uri tree = PhoneDocumentsProvider.treeUri(folder);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        // The picked tree is shown shortened to its last folder name, and its URI string is kept
        // in the CACHE_SELECTED_STORAGE_URI preference.
        assertEquals(".../Rec/", ((TextView) dialog.findViewById(R.id.selected_picture_path)).getText().toString());
        assertEquals(tree.toString(), PreferenceUtility.getStringPreference(main, "CACHE_SELECTED_STORAGE_URI", null));

        recordTake();
        File take = new File(folder, "record.wav");
        // A WAV header is 44 bytes, so anything longer means samples were written.
        assertTrue(take.length() > 44);
        // the take is listed (the folders tab rescans and lists it under its folder)
        assertEquals(1, FileList.instance().directory_data.get("Rec").size());
        // Share must send the tree document's content URI, not a file path; that URI is looked up
        // here through DocumentFile.
        Uri document = DocumentFile.fromTreeUri(main, tree).findFile("record.wav").getUri();

        playPauseResume();

        tap(dialog.findViewById(R.id.share));
        // The started activity is a chooser, and the real send intent travels inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(document, send.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(dialog.findViewById(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(take.exists());
        // After the last take in Rec is deleted, the whole folder entry is gone from
        // directory_data rather than left as an empty list.
        assertNull(FileList.instance().directory_data.get("Rec"));
    }

    @Test
    public void recordsIntoThePickedFolderOnLegacyDevices() throws Exception {
        // legacy switches the device to the old storage model, where folders are real paths listed
        // by the app rather than document trees.
        legacy();
        // MUSIC is fixed when FileHelper loads, maybe in an earlier test: start from an empty folder
        FileUtils.deleteQuietly(new File(FileHelper.MUSIC));
        new File(FileHelper.MUSIC).mkdirs();
        File takes = new File(storage, "MyTakes");
        // An empty record.wav already in MyTakes makes the take avoid that name and land in
        // record(1).wav.
        wav(takes, "record.wav", 0);
        openRecorder();
        // On legacy devices the dialog starts with FileHelper.MUSIC as the output path before
        // anything is picked.
        assertEquals(FileHelper.MUSIC, ((TextView) dialog.findViewById(R.id.selected_picture_path)).getText().toString());

        // Music is the default; the folder button picks MyTakes, and the take gets a free name there
        tap(dialog.findViewById(R.id.select_path));
        // choose picks the MyTakes entry from the folder list dialog; the positive button then
        // confirms it.
        choose("MyTakes/");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        File take = new File(takes, "record(1).wav");
        assertEquals(take.getPath(), ((TextView) dialog.findViewById(R.id.file_path)).getText().toString());

        // custom settings: 8-bit stereo at 8000 Hz, as the take's header says
        ((RadioButton) dialog.findViewById(R.id.custom_recording)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.pcm_8)).setChecked(true);
        ((Spinner) dialog.findViewById(R.id.channel)).setSelection(1);
        ((Spinner) dialog.findViewById(R.id.frequency)).setSelection(6);
        // The spinner and radio selections are checked only through the written header below.
        recordTake();
        assertTrue(take.length() > 44);
        // Music stays empty: the take was written straight into the picked folder.
        assertEquals(0, new File(FileHelper.MUSIC).list().length);
        assertTrue(FileList.instance().directory_data.get("MyTakes").contains(take.getPath()));
        // Standard PCM WAV header offsets, little-endian: channel count at 22, sample rate at 24
        // and bits per sample at 34.
        ByteBuffer header = ByteBuffer.wrap(FileUtils.readFileToByteArray(take)).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(2, header.getShort(22));
        assertEquals(8000, header.getInt(24));
        assertEquals(8, header.getShort(34));
        playPauseResume();

        tap(dialog.findViewById(R.id.delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(take.exists());
        // the next take stays in the picked folder
        assertEquals(take.getPath(), ((TextView) dialog.findViewById(R.id.file_path)).getText().toString());

        // a paused take, restart and a new take: play loads the new one instead of resuming
        recordTake();
        // Play then play again leaves the take paused, so a resume would be possible if nothing
        // reset it.
        tap(dialog.findViewById(R.id.play));
        tap(dialog.findViewById(R.id.play));
        tap(dialog.findViewById(R.id.restart));
        // record(1).wav now holds the previous take, so this one is named record(2).wav.
        recordTake();
        tap(dialog.findViewById(R.id.play));
        // MenuFragment's player object holds the MediaPlayer; its shadow's data source proves that
        // play loaded the newer file.
        MediaPlayer playing = ReflectionHelpers.getField(ReflectionHelpers.getField(menu, "player"), "mediaPlayer");
        assertEquals(DataSource.toDataSource(new File(takes, "record(2).wav").getPath()), shadowOf(playing).getDataSource());
    }

    @Test
    public void theKeptFolderIsUsedOnlyWhileItStaysWritable() throws Exception {
        File folder = new File(storage, "Rec");
        folder.mkdirs();
        Uri tree = PhoneDocumentsProvider.treeUri(folder);
        // The kept folder is preset through the preference and a persisted read/write grant,
        // without going through the picker.
        PreferenceUtility.saveStringPreference(app, "CACHE_SELECTED_STORAGE_URI", tree.toString());
        int access = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        app.getContentResolver().takePersistableUriPermission(tree, access);
        openRecorder();
        assertEquals(".../Rec/", ((TextView) dialog.findViewById(R.id.selected_picture_path)).getText().toString());
        dialog.dismiss();

        app.getContentResolver().releasePersistableUriPermission(tree, access);
        // Clears the static folder choice again, so the reopened dialog has to rely on the
        // preference, which no longer has a grant.
        noFolderKept();
        openRecorder();
        tap(dialog.findViewById(R.id.record));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(main.getString(R.string.select_output_folder), message.getText().toString());
    }

    /**
     * The record button toggles: the first tap starts the recorder and the second stops it.
     */
    private void recordTake() throws InterruptedException {
        tap(dialog.findViewById(R.id.record));
        assertTrue(flag("isRecording"));
        // the recorder writes on its own thread: wait (bounded) for its first samples
        File working = new File(ReflectionHelpers.<String>getField(menu, "FILE_PATH"));
        // Polls every 10 ms, at most 1000 times (about 10 s), until the file grows past the
        // 44-byte header; if it never does, recording is still stopped.
        for (int i = 0; i < 1000 && working.length() <= 44; i++) Thread.sleep(10);
        tap(dialog.findViewById(R.id.record));
        assertFalse(flag("isRecording"));
    }

    /**
     * The play button cycles through three states: start playing, pause (isPause set, isPlaying
     * cleared), then resume.
     */
    private void playPauseResume() {
        tap(dialog.findViewById(R.id.play));
        assertTrue(flag("isPlaying"));
        tap(dialog.findViewById(R.id.play));
        assertFalse(flag("isPlaying"));
        assertTrue(flag("isPause"));
        tap(dialog.findViewById(R.id.play));
        assertTrue(flag("isPlaying"));
    }
}
