/*
 * Shows a list of WAV file references passed in under the FILES intent extra, and lets the user
 * add more, remove entries and hand the list on to cutting, merging or conversion. The list in
 * `files` is given to the adapter and read by updateMenu, and each change to it is followed by
 * notifyDataSetChanged and updateMenu so the bottom buttons fit the new count. Adding files first
 * asks for storage access, then uses plain file paths on legacy devices and document URI strings
 * otherwise, keeping only names that end in ".wav". Each bottom button copies the list into the
 * FileList singleton before the next screen or the conversion dialog runs. The Revenue object
 * follows every lifecycle callback.
 */
package grant.wav.to.mp3;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import grant.wav.to.mp3.adapter.FilePickerAdapter;
import grant.wav.to.mp3.cache.Checks;
import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.core.ConvertProcessor;
import grant.wav.to.mp3.file.FileFolderPicker;
import grant.wav.to.mp3.file.FileFolderPickerLegacy;
import grant.wav.to.mp3.file.StorageAccess;
import grant.wav.to.mp3.menubar.MenuManager;
import grant.wav.to.mp3.revenue.Revenue;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.DialogUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BatchPickerActivity extends AppCompatActivity {
    public static final String FILES = "FILES";
    protected static final String[] FILE_EXTENSIONS = {"wav"};
    /**
     * Holds absolute paths on legacy devices and document URI strings on others, so later code
     * must not assume one form.
     */
    ArrayList<String> files = null;
    RecyclerView rv = null;
    FilePickerAdapter adapter = null;
    MenuManager mm = null;
    ConvertProcessor cp = null;
    Revenue revenue = null;
    public FileFolderPicker picker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_batch_picker);
        
        // Initialize storage access picker
        picker = new FileFolderPicker(this);
        
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.file_picker));

        // initialize
        files = getIntent().getStringArrayListExtra(FILES);

        // Must run before the click listeners can fire, because the convert button calls cp.
        createProcessors();
        
        rv = findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setHasFixedSize(true);
        adapter = new FilePickerAdapter(this, files);
        rv.setAdapter(adapter);

        // Sets the buttons for the starting count, once the adapter exists.
        updateMenu();

        // bottom button tray
        //-------------------
        findViewById(R.id.cut_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Each tray button hides itself, then a Handler on the current (main) thread shows
                // it again and does the work 50 ms later.
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);

                        // send files to the list
                        FileList.instance().selected_files.clear();
                        FileList.instance().selected_files.addAll(files);

                        startActivity(new Intent(BatchPickerActivity.this,
                                CutterActivity.class));
                    }
                }, 50L);
            }
        });
        findViewById(R.id.join_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);

                        // send files to the merger
                        FileList.instance().selected_files.clear();
                        FileList.instance().selected_files.addAll(files);

                        startActivity(new Intent(BatchPickerActivity.this,
                                MergerActivity.class));
                    }
                }, 50L);
            }
        });
        findViewById(R.id.convert_holder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);

                        FileList.instance().selected_files.clear();
                        FileList.instance().selected_files.addAll(files);

                        // and convert
                        cp.convertDialog(ConvertProcessor.FILE_SELECTION.CLICK);
                    }
                }, 50L);
            }
        });

        // Created after setContentView so the ad views it is given already exist.
        revenue = new Revenue(this, findViewById(R.id.ad_layout));
        revenue.setAdSpace(findViewById(R.id.ad_space));
        revenue.initialize();
    }

    //
    // Conversions
    //-----------------------

    public void closeAndOpenConversions() {
        // The request is stored in the Checks singleton, so it outlives this activity once
        // finish() runs.
        Checks.instance().openConversions = true;
        finish();
    }

    /**
     * Ties the processor back to this activity so it can call methods such as
     * closeAndOpenConversions.
     */
    private void createProcessors() {
        cp = new ConvertProcessor(this);
        cp.setFilePickerActivity(this);
    }

    public void showMenu(boolean visible) {
        if (visible) {
            findViewById(R.id.menu_holder).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.menu_holder).setVisibility(View.GONE);
        }
    }

    public void showConvertButton(boolean visible) {
        if (visible) {
            findViewById(R.id.convert_holder).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.convert_holder).setVisibility(View.GONE);
        }
    }

    public void showJoinButton(boolean visible) {
        if (visible) {
            findViewById(R.id.join_holder).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.join_holder).setVisibility(View.GONE);
        }
    }

    public void showCutButton(boolean visible) {
        if (visible) {
            findViewById(R.id.cut_holder).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.cut_holder).setVisibility(View.GONE);
        }
    }

    /**
     * Worked cases: 0 files hides convert and the whole menu tray (cut and join are set visible
     * but sit inside it); 1 file shows convert and cut, hides join; 3 files show convert and join,
     * hide cut.
     */
    public void updateMenu() {
        // if empty
        if (files.size() == 0) {
            showConvertButton(false);
            showCutButton(true);
            showJoinButton(true);
        }

        // convert
        if (files.size() > 0) {
            showConvertButton(true);
        } else {
            showConvertButton(false);
        }

        // join needs 2 or more files,
        // cut only a single file
        if (files.size() == 1) {
            showCutButton(true);
            showJoinButton(false);
        } else if (files.size() > 1) {
            showCutButton(false);
            showJoinButton(true);
        }

        if (files.size() == 0) {
            showMenu(false);
        } else {
            showMenu(true);
        }
    }

    /**
     * position is an index into files; an index outside the list makes ArrayList.remove throw
     * IndexOutOfBoundsException.
     */
    public void removeFile(int position) {
        files.remove(position);
        adapter.notifyDataSetChanged();
        updateMenu();
    }

    /**
     * Nothing happens when access is denied; the picker is only opened on a granted result.
     */
    public void pickFile() {
        StorageAccess.requestStorageAccess(this, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if (granted) {
                    if (DeviceInfo.isLegacyDevice()) {
                        pickFilesLegacy();
                    } else {
                        pickFiles();
                    }
                }
            }
        });
    }

    /**
     * Legacy devices get java.io.File objects, so the check runs on the absolute path lowercased
     * in the default locale: "/music/Take.WAV" passes, "/music/a.wav.mp3" does not.
     */
    private void pickFilesLegacy() {
        FileFolderPickerLegacy.pickFile(this, FileFolderPickerLegacy.FilePickerMode.MULTIPLE, new FileFolderPickerLegacy.OnFileSelectedListener() {
            @Override
            public void onFileSelected(List<File> pickedFiles) {
                // A null list is ignored without any dialog; only a non-null list with no WAV
                // entries shows the wrong-file prompt.
                if (pickedFiles != null) {
                    ArrayList<String> validFiles = new ArrayList<>();
                    
                    for (File file : pickedFiles) {
                        boolean valid = false;
                        for (String s : FILE_EXTENSIONS) {
                            if (file.getAbsolutePath().toLowerCase(Locale.getDefault()).endsWith("." + s)) {
                                valid = true;
                                break;
                            }
                        }
                        
                        if (valid) {
                            validFiles.add(file.getAbsolutePath());
                        }
                    }
                    
                    // Valid entries are appended, never replacing what is already listed, and the
                    // menu is refreshed for the new count.
                    if (validFiles.size() > 0) {
                        files.addAll(validFiles);
                        adapter.notifyDataSetChanged();
                        updateMenu();
                    } else {
                        DialogUtility.showDialog(BatchPickerActivity.this, getString(R.string.prompt_wrong_file));
                    }
                }
            }
        });
    }

    private void pickFiles() {
        // The picker accepts any MIME type, so WAV filtering happens afterwards on each document's
        // display name.
        picker.pickFile(FileFolderPicker.FilePickerMode.MULTIPLE, "*/*", new FileFolderPicker.OnFileSelectedListener() {
            @Override
            public void onFileSelected(ArrayList<String> uris) {
                if (uris != null) {
                    ArrayList<String> validUris = new ArrayList<>();
                    
                    for (String uriString : uris) {
                        DocumentFile file = DocumentFile.fromSingleUri(BatchPickerActivity.this, Uri.parse(uriString));
                        // URIs that cannot be resolved or whose document no longer exists are
                        // dropped silently and do not count as valid.
                        if (file == null || !file.exists()) {
                            continue;
                        }
                        
                        boolean valid = false;
                        String name = file.getName();
                        // A missing display name becomes empty, which can never end in ".wav", so
                        // such a document is rejected.
                        if (name == null) name = "";
                        
                        for (String s : FILE_EXTENSIONS) {
                            if (name.toLowerCase(Locale.getDefault()).endsWith("." + s)) {
                                valid = true;
                                break;
                            }
                        }
                        
                        if (valid) {
                            validUris.add(uriString);
                        }
                    }
                    
                    // Only the original URI strings are stored, not DocumentFile objects, so
                    // entries keep the same form the picker returned.
                    if (validUris.size() > 0) {
                        files.addAll(validUris);
                        adapter.notifyDataSetChanged();
                        updateMenu();
                    } else {
                        DialogUtility.showDialog(BatchPickerActivity.this, getString(R.string.prompt_wrong_file));
                    }
                }
            }
        });
    }

    //
    // Monetization
    //-----------------------

    /**
     * On Start event.
     **/
    @Override
    public void onStart() {
        super.onStart();
        // revenue is only set at the end of onCreate, so each lifecycle hook checks it before
        // forwarding.
        if (revenue != null) {
            revenue.onStart();
        }
    }

    /**
     * On pause event.
     **/
    @Override protected void onPause() {
        super.onPause();
        if (revenue != null) {
            revenue.onPause();
        }
    }

    /**
     * On resume event.
     **/
    @Override protected void onResume() {
        super.onResume();
        if (revenue != null) {
            revenue.onResume();
        }
    }

    /**
     * On stop event.
     **/
    @Override
    public void onStop() {
        super.onStop();
        if (revenue != null) {
            revenue.onStop();
        }
    }

    /**
     * On destroy event.
     **/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (revenue != null) {
            revenue.onDestroy();
        }
    }

    /**
     * On activity backButton pressed event.
     **/
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //
    // Menu
    //-----------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.group_file_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Closes the screen first and then asks Revenue to show an interstitial.
        if (id == android.R.id.home) {
            finish();
            if (revenue != null) {
                revenue.onShowInterstitial();
            }
            return true;
        }
        // Opens the storage-access flow that appends picked WAV files to the list.
        if (id == R.id.action_add_files) {
            pickFile();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
