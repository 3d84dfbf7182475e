/*
 * Sets up what every file test shares and gives them helpers to drive the file screens. Before
 * each test it registers PhoneDocumentsProvider and PhoneMediaStore under their authorities,
 * grants the audio and storage permissions, runs AsyncTask work inline, and empties the FileList
 * singleton; after each test it puts SDK_INT back to 35. idle, tap and choose advance the main
 * looper after an action. list, row and text read the Files tab's RecyclerView through its
 * adapter, and wav writes a minimal PCM WAV file into a folder under storage.
 */
package grant.wav.to.mp3;

import android.Manifest;
import android.app.Application;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.fragment.DirectoryFragment;
import phone.PhoneDocumentsProvider;
import phone.PhoneMediaStore;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Phone stand-ins, granted access, synchronous scans and WAV files for the file tests. */
public abstract class FilesTestBase {
    /**
     * The Robolectric application, used for permissions, the cache folder and FileProvider URIs.
     */
    protected Application app;
    /**
     * Root under which tests create folders such as Music and Rec for the scan to find.
     */
    protected File storage;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        storage = Environment.getExternalStorageDirectory();
        Robolectric.setupContentProvider(PhoneDocumentsProvider.class, PhoneDocumentsProvider.AUTHORITY);
        Robolectric.setupContentProvider(PhoneMediaStore.class, PhoneMediaStore.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Background work runs at once on the calling thread, so a scan's results are ready once
        // the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // FileList is a process-wide singleton, so lists and selections left by an earlier test
        // are cleared here.
        FileList.instance().file_list.clear();
        FileList.instance().file_list_data.clear();
        FileList.instance().selected_files.clear();
    }

    @After
    public void tearDownPhone() {
        // Tests and legacy() change SDK_INT, a static field, so it is reset to 35 to keep a
        // lowered value out of the next test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    }

    protected static void legacy() {
        // Lowers SDK_INT to Android 9 so the app takes its older-device branches; FoldersTest
        // checks that scanned entries are then paths starting with "/".
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The Files tab's list of folders, or of the open folder's files. */
    protected static RecyclerView list(MainActivity activity) {
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            // Returns the RecyclerView of the first DirectoryFragment found, or null when no such
            // fragment is attached yet.
            if (f instanceof DirectoryFragment) return ((DirectoryFragment) f).getView().findViewById(R.id.rv);
        }
        return null;
    }

    /** Row i of a RecyclerView's adapter, bound off screen. */
    @SuppressWarnings("unchecked")
    protected static View row(RecyclerView rv, int i) {
        RecyclerView.Adapter adapter = rv.getAdapter();
        // Creating and binding through the adapter gives a bound row for any position, even one
        // the RecyclerView has not laid out; each call makes a new holder, so the row reflects the
        // adapter's current data.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(rv, adapter.getItemViewType(i));
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Clicks a view whose handler acts after a short delay. */
    protected static void tap(View view) {
        view.performClick();
        // Advances the main looper clock by 200 ms so handlers posted with a short delay run
        // before returning.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** Taps the entry of that name in the legacy picker's list. */
    protected static void choose(String name) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Entries are matched by exact string, so folders are named as the picker shows them,
            // e.g. "Music/"; a missing entry fails the test.
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        fail("no entry " + name);
    }

    /** A mono 16-bit 8 kHz PCM WAV file of the given length. */
    protected static File wav(File folder, String name, int millis) throws IOException {
        folder.mkdirs();
        // 8000 samples per second × 2 bytes per sample × millis / 1000; for 100 ms that is 1600
        // bytes, for 200 ms 3200. Multiplying before dividing keeps the int result exact.
        int data = 8000 * 2 * millis / 1000;
        // RIFF WAV stores its numbers little-endian after a 44-byte header.
        ByteBuffer b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        // Header fields in order: RIFF size 36 + data (file length minus 8), fmt chunk size 16,
        // format 1 (PCM), 1 channel, 8000 Hz, byte rate 16000 (8000 × 2), block align 2, 16 bits,
        // then the data chunk size. A 100 ms file is 44 + 1600 = 1644 bytes.
        b.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        File file = new File(folder, name);
        // The samples are left as zeros; try-with-resources closes the stream even if the write
        // fails.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(b.array());
        }
        return file;
    }
}
