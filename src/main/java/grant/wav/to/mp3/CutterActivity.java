/*
 * Lets the user choose one WAV source and a start and end time, then queues a single CUT request
 * that encodes that span to MP3. The source is the first entry of FileList.selected_files or a
 * picked file, and it is kept in selected_file, which cutFile reads. cutFile checks both times
 * with parseTime and waits for RequestManager.requestOutputFolder. It then queues the request,
 * clears the shared selection, starts the queue, raises Checks.openConversions and closes the
 * screen. Revenue follows the activity's lifecycle through the matching callbacks.
 */
package grant.wav.to.mp3;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import grant.wav.to.mp3.cache.Checks;
import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.core.RequestInfo;
import grant.wav.to.mp3.core.RequestManager;
import grant.wav.to.mp3.file.FileFolderPicker;
import grant.wav.to.mp3.file.FileFolderPickerLegacy;
import grant.wav.to.mp3.file.StorageAccess;
import grant.wav.to.mp3.revenue.Revenue;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.DialogUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Cuts one WAV file between a start and an end time (H:MM:SS, seconds may have a fraction): the
 * first file handed over in FileList, or one picked here. Queues one CUT request.
 */
public class CutterActivity extends AppCompatActivity {

    /**
     * Lowercase extensions, without the dot, that isWav accepts.
     */
    protected final static String[] FILE_EXTENSIONS = {"wav"};

    public FileFolderPicker picker;
    /**
     * Stays null until a file is shown; until then, a tap on the cut button opens the picker
     * instead of cutting.
     */
    String selected_file = null;// a path on legacy devices, a content URI string otherwise
    Revenue revenue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, because a window feature requested after the content is
        // set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_cutter);

        // Created before the first pickFile call below, since pickFile on non-legacy devices and
        // cutFile's requestOutputFolder both use it.
        picker = new FileFolderPicker(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.cut));

        // Only the first handed-over file is used, and it is shown without the WAV check that
        // showFirstWav applies to picked files.
        if (FileList.instance().selected_files.size() > 0) {
            showSelectedFile(FileList.instance().selected_files.get(0));
        } else {
            pickFile();
        }

        FloatingActionButton cutButton = findViewById(R.id.cut_file);
        cutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The button is hidden, then shown again 50 ms later, right before cutFile runs.
                // Handler() here binds to the main thread's looper, so the runnable can touch
                // views.
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        cutFile();
                    }
                }, 50);
            }
        });

        // revenue stays null until here, and each lifecycle callback below checks for that before
        // forwarding.
        revenue = new Revenue(this, findViewById(R.id.ad_layout));
        revenue.setAdSpace(findViewById(R.id.ad_space));
        revenue.initialize();
    }

    private void showSelectedFile(String file) {
        selected_file = file;
        // On legacy devices the value is a path, so the name is its last segment; otherwise it is
        // a content URI whose display name comes from the document provider.
        String name = DeviceInfo.isLegacyDevice() ? FilenameUtils.getName(file)
                : DocumentFile.fromSingleUri(this, Uri.parse(file)).getName();
        ((TextView) findViewById(R.id.file_name)).setText(name);
    }

    private static boolean isWav(String name) {
        for (String extension : FILE_EXTENSIONS) {
            // Case-insensitive suffix match, so "Song.WAV" passes. A null name, from a document
            // that no longer exists, is rejected.
            if (name != null && name.toLowerCase(Locale.getDefault()).endsWith("." + extension)) return true;
        }
        return false;
    }

    /**
     * Does nothing when storage access is refused. Legacy devices return File objects, which are
     * turned into absolute paths; other devices return content URI strings. Either way,
     * showFirstWav decides which file is shown.
     */
    public void pickFile() {
        StorageAccess.requestStorageAccess(this, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (!granted) return;
                if (DeviceInfo.isLegacyDevice()) {
                    FileFolderPickerLegacy.pickFile(CutterActivity.this, FileFolderPickerLegacy.FilePickerMode.SINGLE, new FileFolderPickerLegacy.OnFileSelectedListener() {
                        @Override
                        public void onFileSelected(List<File> files) {
                            // A null list leaves the current selection as it was.
                            if (files == null) return;
                            ArrayList<String> paths = new ArrayList<>();
                            for (File file : files) paths.add(file.getAbsolutePath());
                            showFirstWav(paths);
                        }
                    });
                } else {
                    picker.pickFile(FileFolderPicker.FilePickerMode.SINGLE, "*/*", new FileFolderPicker.OnFileSelectedListener() {
                        @Override
                        public void onFileSelected(ArrayList<String> files) {
                            if (files != null) showFirstWav(files);
                        }
                    });
                }
            }
        });
    }

    /**
     * Shows the first entry whose name ends in .wav and stops. If none does, or the list is empty,
     * an error dialog appears and selected_file keeps its old value.
     */
    private void showFirstWav(ArrayList<String> files) {
        for (String file : files) {
            String name = file;
            if (!DeviceInfo.isLegacyDevice()) {
                DocumentFile document = DocumentFile.fromSingleUri(this, Uri.parse(file));
                // A URI that no longer resolves to an existing document gets a null name, which
                // isWav rejects.
                name = document != null && document.exists() ? document.getName() : null;
            }
            if (isWav(name)) {
                showSelectedFile(file);
                return;
            }
        }
        DialogUtility.showDialog(this, getString(R.string.prompt_wrong_file));
    }

    // milliseconds of "H:MM:SS.ss", "MM:SS" or "SS"; -1 when it cannot be read
    static long parseTime(String text) {
        // Each colon-separated part multiplies the total so far by 60 before it is added. For
        // example, "1:02:03.5" gives (1*60+2)*60+3.5 = 3723.5 s, which is returned as 3723500 ms.
        double seconds = 0;
        try {
            for (String part : text.trim().split(":")) {
                // An empty field splits into one empty part, which parseDouble rejects, so the
                // method returns -1.
                double value = Double.parseDouble(part);
                // Negative parts are refused, but parts are not capped at 59, so "0:90" reads as
                // 90 s.
                if (value < 0) return -1;
                seconds = seconds * 60 + value;
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return Math.round(seconds * 1000);
    }

    private void cutFile() {
        // With no file chosen yet, the tap opens the picker instead of cutting.
        if (selected_file == null) {
            pickFile();
            return;
        }
        final long start = parseTime(((EditText) findViewById(R.id.start_time)).getText().toString());
        final long end = parseTime(((EditText) findViewById(R.id.end_time)).getText().toString());
        // Rejects unreadable times (-1) and spans of zero or negative length; for example, start
        // 10000 with end 10000 shows the dialog.
        if (start < 0 || end <= start) {
            DialogUtility.showDialog(this, getString(R.string.prompt_end_after_start));
            return;
        }
        // The request is built only inside the callback, once an output place exists. start and
        // end are final so that the callback can capture them.
        RequestManager.requestOutputFolder(this, picker, new Runnable() {
            @Override
            public void run() {
                RequestInfo request = new RequestInfo();
                request.REQUEST_TYPE = RequestInfo.TYPE.CUT;
                request.EXTENSION_TYPE = RequestInfo.EXTENSION.MP3;
                request.SRC_FILE_PATH = selected_file;
                request.START_TIME = start;
                request.END_TIME = end;
                RequestManager.addRequest(CutterActivity.this, request);
                // With the selection cleared, the next opening of this screen finds it empty and
                // goes to the picker.
                FileList.instance().selected_files.clear();
                RequestManager.startRequest(CutterActivity.this);
                // Raised before finish; per Checks, MainActivity.onResume then opens the output
                // tab once.
                Checks.instance().openConversions = true;
                finish();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle callback forwards to revenue after the superclass call.
        if (revenue != null)
            revenue.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (revenue != null)
            revenue.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (revenue != null)
            revenue.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (revenue != null)
            revenue.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (revenue != null)
            revenue.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.merge_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar's up arrow, enabled in onCreate, only closes the screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        // picks another file to cut
        if (id == R.id.action_new) {
            // Replaces selected_file only if the new pick has a WAV; a cancelled pick keeps the
            // current file.
            pickFile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
