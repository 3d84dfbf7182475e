/*
 * Robolectric tests run convert, cut and join requests end to end. The screens queue RequestInfo
 * entries through RequestManager, runService creates RequestService from the intent that was
 * started, and ffmpeg and ffprobe check the actual outputs. A receiver registered in setUpRequests
 * records every status broadcast into statuses and the highest WORKING progress. waitFor polls
 * that list while idling the main looper, so the tests block until the background work reports the
 * wanted status. Outputs go to an Output document tree that holds a persisted grant and is saved
 * as the storage preference. MediaDB rows, toasts and the output tab's rows are checked alongside,
 * on both current and legacy storage.
 */
package grant.wav.to.mp3;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jmedeisis.draglinearlayout.DragLinearLayout;

import grant.wav.to.mp3.cache.Checks;
import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.core.ConvertProcessor;
import grant.wav.to.mp3.core.RequestInfo;
import grant.wav.to.mp3.core.RequestManager;
import grant.wav.to.mp3.core.RequestService;
import grant.wav.to.mp3.core.RequestUtility;
import grant.wav.to.mp3.db.MediaDB;
import grant.wav.to.mp3.fragment.OutputFragment;
import grant.wav.to.mp3.model.Media;
import grant.wav.to.mp3.utility.FileManager;
import grant.wav.to.mp3.utility.PreferenceUtility;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import phone.PhoneDocumentsProvider;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Convert, cut and join run for real through RequestService and the ffmpeg stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest extends FilesTestBase {
    /**
     * music holds the source WAVs; output is the tree folder every converted, cut or joined file
     * is written to.
     */
    File music, output;
    Uri tree;
    /**
     * Filled on the main thread when broadcasts are delivered, so it only grows while the looper
     * is idled.
     */
    final List<String> statuses = new ArrayList<>();
    int progress = 0;// the highest progress reported while working

    @Before
    public void setUpRequests() {
        music = new File(storage, "Music");
        output = new File(storage, "Output");
        output.mkdirs();
        tree = PhoneDocumentsProvider.treeUri(output);
        // Without the persisted read and write grant the saved tree would count as not writable,
        // and conversion would ask for a folder instead.
        app.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        PreferenceUtility.saveStringPreference(app, "CACHE_SELECTED_STORAGE_URI", tree.toString());
        Checks.instance().openConversions = false;
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Every status is kept in arrival order, duplicates included; ended and waitFor
                // read this list.
                statuses.add(intent.getStringExtra(RequestService.BROADCAST_STATUS));
                if ("WORKING".equals(statuses.get(statuses.size() - 1)))
                    progress = Math.max(progress, intent.getIntExtra(RequestService.BROADCAST_PROGRESS, 0));
            }
        }, new IntentFilter(RequestService.REQUEST_BROADCAST));
    }

    /**
     * Runs after every test so the flag set by a cut or join does not leak into the next
     * MainActivity.
     */
    @After
    public void tearDownRequests() {
        // the cut and the join leave the flag for the next MainActivity resume
        Checks.instance().openConversions = false;
    }

    @Test
    public void convertsTheSelectedFilesToMp3ListedNewestFirst() throws Exception {
        wav(music, "a.wav", 1000);
        wav(music, "b.wav", 1000);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        // Item 1 of the pager is the source file list, where select all acts.
        idle();
        shadowOf(main).clickMenuItem(R.id.action_select_all);
        assertEquals(2, FileList.instance().selected_files.size());
        tap(main.findViewById(R.id.convert_holder));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming queues one request per selected file, clears the selection and moves the
        // pager to item 2, the output tab.
        assertEquals(2, RequestManager.getUserRequests(app).size());
        assertTrue(FileList.instance().selected_files.isEmpty());
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());

        // Convert has already started RequestService as a plain intent; runService runs it here so
        // the work actually happens.
        runService();
        waitFor("END");
        // the processed time over the duration read from ffmpeg's log
        assertTrue("progress " + progress, progress >= 80 && progress <= 120);
        View outputTab = output(main).getView();

        ArrayList<Media> medias = medias();
        assertEquals(2, medias.size());
        for (String name : new String[]{"a.mp3", "b.mp3"}) assertEquals(1.0, duration(new File(output, name)), 0.2);
        // The second MediaDB row is the newest output, and the output tab lists it in row 0, so
        // the list runs newest first.
        String newest = DocumentFile.fromSingleUri(app, Uri.parse(medias.get(1).MEDIA_FILE_PATH)).getName();
        assertEquals(newest, text(row(outputTab, R.id.rv, 0), R.id.file_name));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.prompt_conversion_complete)));
    }

    @Test
    public void convertCancelKeepsAListSelectionDropsAClickedFileAndAFolderIsAskedForWhenNoneIsWritable() throws Exception {
        wav(music, "a.wav", 500);
        wav(music, "b.wav", 500);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        shadowOf(main).clickMenuItem(R.id.action_select_all);
        tap(main.findViewById(R.id.convert_holder));
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, FileList.instance().selected_files.size());
        // A third file added to the selection stands for a clicked row; cancelling a CLICK
        // conversion drops it and takes the count back to 2.
        FileList.instance().selected_files.add(PhoneDocumentsProvider.documentUri(wav(music, "c.wav", 500)).toString());
        main.convert(ConvertProcessor.FILE_SELECTION.CLICK);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, FileList.instance().selected_files.size());
        assertTrue(RequestManager.getUserRequests(app).isEmpty());

        // a kept folder without lasting write access is asked for again
        PreferenceUtility.saveStringPreference(app, "CACHE_SELECTED_STORAGE_URI", PhoneDocumentsProvider.treeUri(music).toString());
        tap(main.findViewById(R.id.convert_holder));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(RequestManager.getUserRequests(app).isEmpty());
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(tree));
        idle();
        assertEquals(2, RequestManager.getUserRequests(app).size());
        assertEquals(tree.toString(), PreferenceUtility.getStringPreference(app, "CACHE_SELECTED_STORAGE_URI", null));
    }

    @Test
    public void cutsBetweenTwoTimesAndRefusesAnEndBeforeTheStart() throws Exception {
        File source = wav(music, "c.wav", 3000);
        FileList.instance().selected_files.add(PhoneDocumentsProvider.documentUri(source).toString());
        CutterActivity cutter = Robolectric.buildActivity(CutterActivity.class).setup().get();
        assertEquals("c.wav", text(cutter.getWindow().getDecorView(), R.id.file_name));
        // a start with hundredths: ffmpeg is handed "00:00:01.05"
        ((EditText) cutter.findViewById(R.id.start_time)).setText("0:00:01.05");
        ((EditText) cutter.findViewById(R.id.end_time)).setText("0:00:00.5");
        // An end of 0.5 s before a 1.05 s start shows the end-after-start prompt and queues
        // nothing.
        tap(cutter.findViewById(R.id.cut_file));
        assertEquals(cutter.getString(R.string.prompt_end_after_start), message(ShadowDialog.getLatestDialog()));
        assertTrue(RequestManager.getUserRequests(app).isEmpty());

        ((EditText) cutter.findViewById(R.id.end_time)).setText("0:00:02");
        // Start 1.05 s and end 2 s give a cut of 0.95 s, within 0.2 of the 1.0 checked below; the
        // cutter finishes and marks openConversions.
        tap(cutter.findViewById(R.id.cut_file));
        assertTrue(cutter.isFinishing());
        assertTrue(Checks.instance().openConversions);
        runService();
        waitFor("END");
        assertEquals(1.0, duration(new File(output, "c.mp3")), 0.2);
    }

    @Test
    public void joinsThreeReorderedFilesIntoOneM4a() throws Exception {
        Uri a = PhoneDocumentsProvider.documentUri(wav(music, "a.wav", 1000));
        Uri b = PhoneDocumentsProvider.documentUri(wav(music, "b.wav", 2000));
        Uri c = PhoneDocumentsProvider.documentUri(wav(music, "c.wav", 500));
        FileList.instance().selected_files.add(a.toString());
        MergerActivity merger = Robolectric.buildActivity(MergerActivity.class).setup().get();
        // With only one file listed, join refuses and asks for at least two.
        tap(merger.findViewById(R.id.cut_song));
        assertEquals(merger.getString(R.string.prompt_select_two_file), message(ShadowDialog.getLatestDialog()));

        for (Uri added : new Uri[]{b, c}) {
            shadowOf(merger).clickMenuItem(R.id.action_new);
            idle();
            // Each action_new opens a document picker, answered with b and then c, which appends a
            // row.
            Intent pick = shadowOf(merger).getNextStartedActivityForResult().intent;
            shadowOf(merger).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(added));
            idle();
        }
        DragLinearLayout container = merger.findViewById(R.id.container);
        assertEquals(3, container.getChildCount());
        // the first row's handle dragged down just over one row, the finger resting there
        int height = container.getChildAt(0).getHeight(), y = height / 2, over = y + height + 6;
        touch(container, MotionEvent.ACTION_DOWN, y);
        touch(container, MotionEvent.ACTION_MOVE, y + height / 2);
        touch(container, MotionEvent.ACTION_MOVE, over);
        touch(container, MotionEvent.ACTION_MOVE, over);
        touch(container, MotionEvent.ACTION_UP, over);
        // One second of looper time lets the drag's settle animation finish before the join button
        // is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        tap(merger.findViewById(R.id.cut_song));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(b.toString(), a.toString(), c.toString()), RequestManager.getUserRequests(app).get(0).FILES);
        assertTrue(merger.isFinishing());

        runService();
        waitFor("END");
        assertEquals(statuses.toString(), "FINISHED", ended().get(0));
        // The join is named after its first file, b, and lasts 2 s + 1 s + 0.5 s = 3.5 s.
        assertEquals(3.5, duration(new File(output, "b.m4a")), 0.15);
    }

    @Test
    public void aRowsCutActsOnThatRowAlone() throws Exception {
        // Distinct modification times (1,000,000 and 2,000,000 ms) give the two rows a fixed
        // order; row 0 shows a.wav.
        wav(music, "a.wav", 1000).setLastModified(1_000_000L);
        wav(music, "b.wav", 2000).setLastModified(2_000_000L);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        RecyclerView rv = list(main);
        // This first tap opens a row dialog that is never answered; later item clicks go to the
        // newer dialogs.
        tap(row(rv, 1).findViewById(R.id.cv));
        CutterActivity cutter = null;
        for (int i = 0; i < 2; i++) {
            // the first cutter is left by its home arrow without cutting
            if (cutter != null) shadowOf(cutter).clickMenuItem(android.R.id.home);
            // Item 1 of the row's list dialog opens the cutter with that row's file; the activity
            // is built from the intent it started.
            tap(row(rv, i).findViewById(R.id.cv));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
            cutter = Robolectric.buildActivity(CutterActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
            assertEquals(i == 0 ? "a.wav" : "b.wav", text(cutter.getWindow().getDecorView(), R.id.file_name));
        }
        ((EditText) cutter.findViewById(R.id.start_time)).setText("0:00:00");
        ((EditText) cutter.findViewById(R.id.end_time)).setText("0:00:01.5");
        tap(cutter.findViewById(R.id.cut_file));
        runService();
        waitFor("END");
        // Only b.mp3 may appear: the cutter that was left with its home arrow queued nothing.
        assertEquals(Arrays.asList("b.mp3"), Arrays.asList(output.list()));
        assertEquals(1.5, duration(new File(output, "b.mp3")), 0.2);
    }

    @Test
    public void ffmpegTimesReadTheirFractionAsHundredths() {
        // ffmpeg fractions are hundredths: 1 min 30 s is 90000 ms and .50 adds 50 × 10 ms, giving
        // 90500; .08 gives 80 ms; N/A gives 0.
        assertEquals(90500, RequestUtility.convertTimeToMillisecond("00:01:30.50"));
        assertEquals(80, RequestUtility.convertTimeToMillisecond("00:00:00.08"));
        assertEquals(0, RequestUtility.convertTimeToMillisecond("N/A"));
    }

    @Test
    public void outputTabPlaysSharesRenamesAndDeletes() throws Exception {
        listed("two.mp3");
        // song.mp3 is recorded last, so it is the newest and sits in row 0.
        Uri song = listed("song.mp3");
        MainActivity main = outputTab();
        assertEquals(2, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        View row = row(output(main).getView(), R.id.rv, 0);

        tap(row.findViewById(R.id.play));
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(song.toString(), play.getStringExtra(MediaPlayerActivity.PATH));
        tap(row.findViewById(R.id.share));
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(song, share.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(row.findViewById(R.id.rename));
        // An empty name and one with a non-ASCII letter are refused, each with its own prompt; the
        // dialog stays open for another try.
        rename("", R.string.prompt_enter_name);
        rename("bad\u00e9", R.string.prompt_enter_valid_name);
        // a taken name gets a free one, as the phone gives it
        rename("two", 0);
        // Prompt 0 skips the message check; the provider gives the clashing name two (1).mp3, and
        // the same MediaDB row takes the new URI.
        assertTrue(ShadowToast.showedToast(main.getString(R.string.prompt_file_renamed)));
        assertFalse(new File(output, "song.mp3").exists());
        assertTrue(new File(output, "two.mp3").exists());
        String renamed = medias().get(1).MEDIA_FILE_PATH;
        assertEquals("two (1).mp3", DocumentFile.fromSingleUri(app, Uri.parse(renamed)).getName());

        tap(row.findViewById(R.id.delete));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(output, "two (1).mp3").exists());
        // Delete removes both the document and its MediaDB row, leaving two.mp3 alone.
        assertEquals(1, medias().size());
    }

    @Test
    public void mergerRowsActOnTheirOwnFileAfterDeletesAndDrags() throws Exception {
        // the rows' play opens the player from the main screen
        Robolectric.buildActivity(MainActivity.class).setup();
        List<String> files = new ArrayList<>();
        for (String name : new String[]{"a", "b", "c", "d", "e"})
            files.add(PhoneDocumentsProvider.documentUri(wav(music, name + ".wav", 100)).toString());
        FileList.instance().selected_files.addAll(files);
        MergerActivity merger = Robolectric.buildActivity(MergerActivity.class).setup().get();
        DragLinearLayout container = merger.findViewById(R.id.container);

        // a second delete confirmed before the rows are rebuilt
        for (int row : new int[]{0, 2}) {
            // Deleting row 0 removes a; row 2 is then d, so b, c and e remain.
            tap(container.getChildAt(row).findViewById(R.id.delete));
            ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
        assertEquals(Arrays.asList(files.get(1), files.get(2), files.get(4)), merger.selected_file_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // b dragged past c, held for over a second, then past e; then played at once
        int height = container.getChildAt(0).getHeight(), y = height / 2;
        touch(container, MotionEvent.ACTION_DOWN, y);
        touch(container, MotionEvent.ACTION_MOVE, y + height / 2);
        touch(container, MotionEvent.ACTION_MOVE, y + height + 6);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        touch(container, MotionEvent.ACTION_MOVE, y + 2 * height + 6);
        touch(container, MotionEvent.ACTION_UP, y + 2 * height + 6);
        assertEquals(Arrays.asList(files.get(2), files.get(4), files.get(1)), merger.selected_file_list);
        // Row 2 now shows b, and its play must open b's own URI, not the file first bound to that
        // row.
        tap(container.getChildAt(2).findViewById(R.id.play));
        assertEquals(files.get(1), shadowOf(app).getNextStartedActivity().getStringExtra(MediaPlayerActivity.PATH));
    }

    @Test
    public void aLegacyRenameToATakenNameIsRefused() throws Exception {
        // Legacy storage keeps outputs as plain files under FileManager.HOME, stored in MediaDB by
        // absolute path.
        legacy();
        File taken = new File(FileManager.HOME, "taken.mp3"), song = new File(FileManager.HOME, "song.mp3");
        for (File file : new File[]{taken, song}) {
            FileUtils.writeStringToFile(file, file.getName(), StandardCharsets.UTF_8);
            record(file.getAbsolutePath());
        }
        // Row 0 is song.mp3, the last one recorded; renaming it to the existing name fails instead
        // of getting a free name.
        tap(row(output(outputTab()).getView(), R.id.rv, 0).findViewById(R.id.rename));
        rename("taken", 0);
        assertTrue(ShadowToast.showedToast(app.getString(R.string.prompt_file_rename_fail)));
        // The taken file still holds its own name as its content, so it was not overwritten.
        assertEquals("taken.mp3", FileUtils.readFileToString(taken, StandardCharsets.UTF_8));
        assertTrue(song.exists());
    }

    @Test
    public void queuedRequestsRunAtStartAndCancelAndFailureMoveOn() throws Exception {
        // 300 s of noise keeps the first request encoding long enough for the cancel to reach it
        // while it works.
        queue(noise(new File(music, "long.wav"), 300));
        File bad = new File(music, "bad.wav");
        try (OutputStream out = new FileOutputStream(bad)) {
            out.write("not audio".getBytes());
        }
        queue(bad);
        queue(wav(music, "ok.wav", 500));
        queue(wav(music, "extra.wav", 500));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        View outputTab = output(main).getView();
        // Four requests are queued but not started; the queue title shows the count in brackets.
        assertEquals(main.getString(R.string.queue) + " (4)", text(outputTab, R.id.queue_info));

        tap(row(outputTab, R.id.request_list, 0).findViewById(R.id.info));
        String info = message(ShadowDialog.getLatestDialog());
        assertTrue(info, info.contains("long.wav") && info.contains("CONVERT") && info.contains("MP3"));
        // Row 3, extra.wav, is removed from the queue, so it never runs.
        tap(row(outputTab, R.id.request_list, 3).findViewById(R.id.delete));
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(main.getString(R.string.queue) + " (3)", text(outputTab, R.id.queue_info));

        runService();
        // Starting MainActivity started the service for the queue; once WORKING arrives, long.mp3
        // has been created.
        waitFor("WORKING");
        assertTrue(new File(output, "long.mp3").exists());
        // leaving the app and coming back, twice: each status is still handled once
        for (int i = 0; i < 2; i++) controller.pause().resume();
        // Two pause-resume cycles must not add receivers: the three endings below bring exactly
        // three toasts.
        int toasts = ShadowToast.shownToastCount();
        tap(outputTab.findViewById(R.id.cancel_request));
        waitFor("END");
        // The cancelled long file, the failing non-audio file and ok.wav each end with their own
        // status, in queue order, then END.
        assertEquals(Arrays.asList("CANCELLED", "FAILED", "FINISHED", "END"), ended());
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.prompt_conversion_cancelled)));
        assertTrue(ShadowToast.showedToast(main.getString(R.string.prompt_conversion_failed)));
        // The cancelled and failed requests leave no output and no MediaDB row.
        assertEquals(Arrays.asList("ok.mp3"), Arrays.asList(output.list()));
        assertEquals(1, medias().size());
    }

    @Test
    public void theEndOfABatchAsksForARatingOnceFiveOutputsAreListed() throws Exception {
        for (int i = 1; i <= 4; i++) listed("out" + i + ".mp3");
        MainActivity main = outputTab();
        // An END broadcast sent directly, without the service: the rating prompt is made only once
        // five outputs are listed.
        Intent end = new Intent(RequestService.REQUEST_BROADCAST).putExtra(RequestService.BROADCAST_STATUS, "END");
        app.sendBroadcast(end);
        idle();
        assertNull(ReflectionHelpers.getField(main, "app_rater"));
        listed("out5.mp3");
        app.sendBroadcast(end);
        idle();
        assertNotNull(ReflectionHelpers.getField(main, "app_rater"));
    }

    @Test
    public void legacyOutputsGoToHome() throws Exception {
        legacy();
        File source = wav(music, "old.wav", 500);
        RequestInfo request = new RequestInfo();
        request.SRC_FILE_PATH = source.getAbsolutePath();
        RequestManager.addRequest(app, request);
        // startRequest starts RequestService for the queued absolute path, which runService then
        // runs.
        RequestManager.startRequest(app);
        runService();
        waitFor("END");
        File converted = new File(FileManager.HOME, "old.mp3");
        assertEquals(0.5, duration(converted), 0.2);
        // On legacy storage the MediaDB row holds the absolute file path, not a content URI.
        assertEquals(converted.getAbsolutePath(), medias().get(0).MEDIA_FILE_PATH);
    }

    // helpers

    /** MainActivity opened on its output tab, as the notification opens it. */
    private MainActivity outputTab() {
        // The RequestServiceChannel extra makes MainActivity open on its output tab, the pager's
        // item 2.
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("RequestServiceChannel", "RequestServiceChannel")).setup().get();
        idle();
        return main;
    }

    /** An output document recorded in MediaDB. */
    private Uri listed(String name) throws IOException {
        // An empty file is enough; the tree lookup turns it into the document URI that MediaDB
        // stores.
        new FileOutputStream(new File(output, name)).close();
        return Uri.parse(record(DocumentFile.fromTreeUri(app, tree).findFile(name).getUri().toString()));
    }

    /** Records an output's path or URI in MediaDB. */
    private String record(String path) {
        // MediaDB is closed by the try block after each insert or read.
        Media media = new Media();
        media.MEDIA_FILE_PATH = path;
        try (MediaDB db = new MediaDB(app)) {
            db.insertMedia(media, app);
        }
        return path;
    }

    private ArrayList<Media> medias() {
        try (MediaDB db = new MediaDB(app)) {
            return db.getMedias();
        }
    }

    private void queue(File source) {
        // Queued only: addRequest does not start the service, unlike RequestManager.startRequest.
        RequestInfo request = new RequestInfo();
        request.SRC_FILE_PATH = PhoneDocumentsProvider.documentUri(source).toString();
        RequestManager.addRequest(app, request);
    }

    private void runService() {
        // Fails unless the most recently started service is RequestService; startCommand passes
        // flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RequestService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildService(RequestService.class, started).create().startCommand(0, 1);
    }

    private void waitFor(String status) throws InterruptedException {
        // Waits up to 120 s, sleeping 20 ms and idling the looper each round so queued broadcasts
        // reach the receiver; a timeout reports every non-WORKING status seen.
        long end = System.currentTimeMillis() + 120000;
        while (!statuses.contains(status)) {
            assertTrue("waiting for " + status + ": " + ended(), System.currentTimeMillis() < end);
            Thread.sleep(20);
            idle();
        }
    }

    private List<String> ended() {
        // removeAll drops every WORKING entry, leaving only ending statuses in arrival order.
        List<String> ended = new ArrayList<>(statuses);
        ended.removeAll(Arrays.asList("WORKING"));
        return ended;
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    /** A touch y below view's top, with the screen coordinates that a drag reads. */
    private static void touch(View view, int action, int y) {
        // The event is made at the screen point and then shifted back by the view's origin, so its
        // local y is y while its raw coordinates stay on screen; x is 10 px in from the left.
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        MotionEvent event = MotionEvent.obtain(0, 0, action, at[0] + 10, at[1] + y, 0);
        event.offsetLocation(-at[0], -at[1]);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Types a name into the latest rename dialog; a refused one shows the prompt. */
    private void rename(String name, int prompt) {
        // Shown dialogs are scanned in order, keeping the last one with an EditText, since prompts
        // opened over the rename dialog have none.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        AlertDialog dialog = null;
        for (Dialog d : shown) if (find(d.getWindow().getDecorView(), EditText.class) != null) dialog = (AlertDialog) d;
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        if (prompt != 0) assertEquals(app.getString(prompt), message(ShadowDialog.getLatestDialog()));
    }

    /**
     * Depth-first, in child order: returns the view itself if it matches, otherwise the first
     * match below it, or null.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static OutputFragment output(MainActivity main) {
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof OutputFragment) return (OutputFragment) fragment;
        }
        // No OutputFragment attached means the output tab was never created.
        throw new AssertionError("no output tab");
    }

    private static View row(View root, int list, int position) {
        return row((RecyclerView) root.findViewById(list), position);
    }

    /** A 44.1 kHz stereo WAV of noise: slow enough to encode that a cancel lands while it runs. */
    private static File noise(File file, int seconds) throws IOException {
        // Each second is 44100 frames of 4 bytes (2 channels × 16 bits), so 300 s is 52,920,000
        // data bytes, and RIFF's size field is that plus 36.
        file.getParentFile().mkdirs();
        int data = 44100 * 4 * seconds;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 2).putInt(44100).putInt(44100 * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        byte[] chunk = new byte[44100 * 4];
        // A fixed seed gives the same second of noise each run, written once per second of length.
        new Random(1).nextBytes(chunk);
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            out.write(header.array());
            for (int i = 0; i < seconds; i++) out.write(chunk);
        }
        return file;
    }

    private static double duration(File file) throws Exception {
        // ffprobe must be on the PATH; with csv=p=0 it prints only the duration in seconds.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration",
                "-of", "csv=p=0", file.getPath()).start();
        // The output is read fully before waitFor, and a zero exit code is checked before the
        // number is parsed.
        String out = new String(probe.getInputStream().readAllBytes()).trim();
        assertEquals(0, probe.waitFor());
        return Double.parseDouble(out);
    }
}
