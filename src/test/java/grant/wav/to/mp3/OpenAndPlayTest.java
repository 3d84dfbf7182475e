package grant.wav.to.mp3;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;

import grant.wav.to.mp3.cache.FileList;
import phone.PhoneDocumentsProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OpenAndPlayTest extends FilesTestBase {

    private MainActivity open(Intent intent) {
        // The intent given here is the one the activity is started with, so it sees the handed-on
        // file.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Picks entry which of the convert / cut / join choice and returns the screen it opens. */
    private static String choose(MainActivity activity, int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(activity.getString(R.string.convert_1), list.getItemAtPosition(0));
        assertEquals(activity.getString(R.string.cut), list.getItemAtPosition(1));
        assertEquals(activity.getString(R.string.join), list.getItemAtPosition(2));
        // Checks the three entries' order, then clicks entry which (0 convert, 1 cut, 2 join) and
        // returns the class of the screen started.
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        idle();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void viewedOrSentWavFilesOfferConvertCutAndJoin() throws Exception {
        Uri wav = PhoneDocumentsProvider.documentUri(wav(new File(storage, "Download"), "take.wav", 100));
        MainActivity viewed = open(new Intent(Intent.ACTION_VIEW, wav));
        assertEquals(CutterActivity.class.getName(), choose(viewed, 1));
        // The shared selection holds the viewed file's URI string.
        assertEquals(wav.toString(), FileList.instance().selected_files.get(0));

        FileList.instance().selected_files.clear();
        // A SEND carries the file both as EXTRA_STREAM and as ClipData; entry 2 opens
        // MergerActivity with the same URI selected.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, wav);
        send.setClipData(ClipData.newRawUri("", wav));
        assertEquals(MergerActivity.class.getName(), choose(open(send), 2));
        assertEquals(wav.toString(), FileList.instance().selected_files.get(0));

        Uri text = PhoneDocumentsProvider.documentUri(new File(storage, "Download/notes.txt"));
        new File(storage, "Download/notes.txt").createNewFile();
        // The URI is built before the text file exists; opening a non-WAV finishes the activity.
        assertTrue(open(new Intent(Intent.ACTION_VIEW, text)).isFinishing());

        // the usual hand-on, a FileProvider URI: DocumentFile alone does not find it readable
        FileList.instance().selected_files.clear();
        // A FileProvider URI for a WAV in the app's cache folder, under the provider authority
        // this app's code names.
        Uri provided = FileProvider.getUriForFile(app, "grant.wav.to.mp3.provider", wav(app.getCacheDir(), "shared.wav", 100));
        assertEquals(CutterActivity.class.getName(), choose(open(new Intent(Intent.ACTION_VIEW, provided)), 1));
        // CutterActivity is started without an intent, so the file name it shows comes from the
        // shared selection.
        CutterActivity cutter = Robolectric.buildActivity(CutterActivity.class).setup().get();
        assertEquals("shared.wav", text(cutter.getWindow().getDecorView(), R.id.file_name));
    }

    @Test
    public void legacyDevicesWorkOnACopyThatIsClearedOnExit() throws Exception {
        legacy();
        File original = wav(new File(storage, "Download"), "take.wav", 100);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, PhoneDocumentsProvider.documentUri(original))).setup();
        idle();
        assertEquals(CutterActivity.class.getName(), choose(controller.get(), 1));
        // The selection holds a path different from the original's but with the same bytes.
        File copy = new File(FileList.instance().selected_files.get(0));
        assertNotEquals(original, copy);
        assertTrue(FileUtils.contentEquals(original, copy));
        // Taking the activity through pause, stop and destroy deletes the copy.
        controller.pause().stop().destroy();
        assertFalse(copy.exists());

        // older file managers send a file:// URI
        FileList.instance().selected_files.clear();
        assertEquals(CutterActivity.class.getName(), choose(open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(original))), 1));
        copy = new File(FileList.instance().selected_files.get(0));
        assertNotEquals(original, copy);
        assertTrue(FileUtils.contentEquals(original, copy));
    }

    @Test
    public void playerPlaysAWavAndOffersTheStoreForWhatItCannotPlay() throws Exception {
        String wav = PhoneDocumentsProvider.documentUri(wav(new File(storage, "Music"), "take.wav", 100)).toString();
        Intent intent = new Intent(app, MediaPlayerActivity.class)
                .putExtra(MediaPlayerActivity.PATH, wav)
                .putExtra(MediaPlayerActivity.MEDIA_TYPE, MediaPlayerActivity.MediaType.AUDIO.name());
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video));
        assertEquals(wav, video.getVideoURIString());
        assertEquals("take.wav", player.getSupportActionBar().getTitle().toString());
        // The VideoView gets the URI as given, the title shows the file name, and START means
        // playback was started.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        // the phone's player reports a file it cannot decode through the error listener
        video.getOnErrorListener().onError(null, 1, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        Intent store = shadowOf(player).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The neutral button opens a store search whose query includes ".wav+audio+player".
        assertTrue(store.getDataString().contains(".wav+audio+player"));

        // a document that the provider gives no name still gets the dialog
        intent.putExtra(MediaPlayerActivity.PATH, PhoneDocumentsProvider.documentUri(new File(storage, "gone.wav")).toString());
        player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        shadowOf((VideoView) player.findViewById(R.id.video)).getOnErrorListener().onError(null, 1, 0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
