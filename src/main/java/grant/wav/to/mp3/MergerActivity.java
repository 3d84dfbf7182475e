/*
 * Lets the user gather WAV files, put them in order by dragging, and join them into one audio
 * file. The list selected_file_list holds the current selection. The pickers append to it,
 * showSelectedFile builds the draggable rows from it, the swap listener and delete dialog change
 * it in place, and joinFile hands it to JoinProcessor. Entries are plain file paths on legacy
 * devices and document URI strings otherwise, so every step that reads a name branches on
 * DeviceInfo.isLegacyDevice. Ad handling in Revenue follows the activity's lifecycle callbacks.
 */
package grant.wav.to.mp3;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jmedeisis.draglinearlayout.DragLinearLayout;
import com.obsez.android.lib.filechooser.tool.DirAdapter;

import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.core.JoinProcessor;
import grant.wav.to.mp3.core.RequestInfo;
import grant.wav.to.mp3.db.MediaDB;
import grant.wav.to.mp3.file.FileFolderPicker;
import grant.wav.to.mp3.file.FileFolderPickerLegacy;
import grant.wav.to.mp3.file.StorageAccess;
import grant.wav.to.mp3.revenue.Revenue;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.DialogUtility;
import grant.wav.to.mp3.utility.MenuOptions;
import grant.wav.to.mp3.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Holds one screen's selection, and the list order is the order in which the files are handed to
 * the joiner.
 */
public class MergerActivity extends AppCompatActivity {

    /**
     * Lowercase extensions without the dot. Both pickers lowercase the name and test whether it
     * ends in a dot plus one of these, so Song.WAV passes and song.wave does not.
     */
    protected final static String[] FILE_EXTENSIONS = {"wav"};

    public FileFolderPicker picker;
    /**
     * Each entry is an absolute file path on legacy devices or a content URI string otherwise, and
     * index i matches the i-th row in container.
     */
    ArrayList<String> selected_file_list = new ArrayList<>();
    DragLinearLayout container = null;
    MediaDB db = null;
    DirAdapter adapter = null;

    /**
     * Created at the end of onCreate, and each lifecycle method forwards to it only when it is
     * set.
     */
    Revenue revenue = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_joining);

        db = new MediaDB(this);

        picker = new FileFolderPicker(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.join));

        container = findViewById(R.id.container);

        // Files chosen elsewhere and held in the shared FileList are copied in and shown. With
        // none, the picker opens straight away. Later edits here change only this activity's own
        // list, not the one in FileList.
        if (FileList.instance().selected_files.size()  > 0) {
            selected_file_list.addAll(FileList.instance().selected_files);
            showSelectedFile();
        } else {
         pickFile();
        }

       // Sets the drag hint to match the list as it stands now, so with no files yet the hint
       // stays hidden.
       updateFileListState();

        // The view with id cut_song is the join button.
        FloatingActionButton joinButton = findViewById(R.id.cut_song);
        joinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the button and restoring it 50 ms later gives a short visual response to
                // the tap. The join starts only after that delay, posted on the main thread's
                // Handler.
                v.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setVisibility(View.VISIBLE);
                        joinFile();
                    }
                },50);
            }
        });

        // Ads are set up last, once the layout and the selection are in place.
        revenue = new Revenue(this, findViewById(R.id.ad_layout));
        revenue.setAdSpace(findViewById(R.id.ad_space));
        revenue.initialize();
    }

    /**
     * Asks for storage access first and opens a picker only when access is granted; on denial
     * nothing happens. Legacy devices get the file-path picker, and newer ones get the document
     * picker that returns URIs.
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

    private void pickFilesLegacy() {
        FileFolderPickerLegacy.pickFile(this, FileFolderPickerLegacy.FilePickerMode.MULTIPLE, new FileFolderPickerLegacy.OnFileSelectedListener() {
            @Override
            public void onFileSelected(List<File> files) {
                // A null result is ignored without any message.
                if (files != null) {
                    ArrayList<String> filesPath = new ArrayList<>();
                    for (File file : files) {
                        // Keeps only files whose path ends in an accepted extension. The rest are
                        // dropped without notice unless none remain.
                        boolean hasValidExtension = false;
                        for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
                            if (file.getAbsolutePath().toLowerCase(Locale.getDefault()).endsWith("." + FILE_EXTENSIONS[i])) {
                                hasValidExtension = true;
                                break;
                            }
                        }
                        if (hasValidExtension) {
                            filesPath.add(file.getAbsolutePath());
                        }
                    }
                    // New files are appended after those already chosen, so picking again extends
                    // the list rather than replacing it. If every chosen file was rejected, a
                    // wrong-file dialog shows and the list stays as it was.
                    if (filesPath.size() > 0) {
                        selected_file_list.addAll(filesPath);
                        showSelectedFile();
                    } else {
                        DialogUtility.showDialog(MergerActivity.this, getString(R.string.prompt_wrong_file));
                    }
                }
            }
        });
    }

    private void pickFiles() {
        // The MIME filter accepts any type, so the extension check on the display name is the only
        // filter.
        picker.pickFile(FileFolderPicker.FilePickerMode.MULTIPLE, "*/*", new FileFolderPicker.OnFileSelectedListener() {
            @Override
            public void onFileSelected(ArrayList<String> files) {
                if (files != null) {
                    ArrayList<String> filesUri = new ArrayList<>();
                    for (String fileUri : files) {
                        // Each URI is resolved to a DocumentFile to read its display name. A URI
                        // that resolves to null or to a document that no longer exists is skipped.
                        DocumentFile documentFile = DocumentFile.fromSingleUri(MergerActivity.this, Uri.parse(fileUri));
                        if (documentFile != null && documentFile.exists()) {
                            String fileName = documentFile.getName();
                            // A missing name becomes empty text, which never matches an extension,
                            // so such a document is rejected instead of causing a null
                            // dereference.
                            if (fileName == null) {
                                fileName = "";
                            }
                            boolean hasValidExtension = false;
                            for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
                                if (fileName.toLowerCase(Locale.getDefault()).endsWith("." + FILE_EXTENSIONS[i])) {
                                    hasValidExtension = true;
                                    break;
                                }
                            }
                            if (hasValidExtension) {
                                // The URI string is stored rather than the name, because later
                                // steps resolve it again for names and pass it on for playback and
                                // joining.
                                filesUri.add(fileUri);
                            }
                        }
                    }
                    if (filesUri.size() > 0) {
                        selected_file_list.addAll(filesUri);
                        showSelectedFile();
                    } else {
                        DialogUtility.showDialog(MergerActivity.this, getString(R.string.prompt_wrong_file));
                    }
                }
            }
        });
    }

    /**
     * Rebuilds every row from selected_file_list. Each listener looks up its row's current index
     * when tapped, so play and delete act on that row's entry after any reorder or removal.
     */
    private void showSelectedFile() {

        // Every call adds a row for each entry, so the old rows are cleared first to avoid
        // duplicates.
        container.removeAllViews();
        for (int i=0; i<selected_file_list.size(); i++) {

            final View view = View.inflate(this, R.layout.item_joiner, null);

            String fileName;

            // Legacy entries are paths, so the name is the part after the last separator. Other
            // entries are looked up through the document provider.
            if (DeviceInfo.isLegacyDevice()) {
                fileName = FilenameUtils.getName(selected_file_list.get(i));
            } else {
                DocumentFile documentFile = DocumentFile.fromSingleUri(this, Uri.parse(selected_file_list.get(i)));
                fileName = documentFile.getName();
            }

            ((TextView) view.findViewById(R.id.file_name)).setText(fileName);

            FloatingActionButton fab_countIndicator = view.findViewById(R.id.count);
            // The badge shows the 1-based position, so the third entry, i = 2, shows 3.
            fab_countIndicator.setImageBitmap(Utility.textToBitmap((i + 1) + "", 40f, Color.parseColor("#ff6c02")));

            FloatingActionButton playButton = view.findViewById(R.id.play);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            // Playback uses the activity stored in MainActivityContext as its
                            // context, and the row's current index picks the entry.
                            MenuOptions.playMediaFile(MainActivityContext.instance().activity,
                                  selected_file_list.get(container.indexOfChild(view)),
                                  MediaPlayerActivity.MediaType.AUDIO);
                        }
                    }, 50);

                }
            });

            FloatingActionButton deleteButton = view.findViewById(R.id.delete);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    v.setVisibility(View.INVISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            v.setVisibility(View.VISIBLE);
                            deleteFileDialog(view, container.indexOfChild(view));
                        }
                    }, 50);
                }
            });

            // The card with id cv is the handle the user drags to move the row.
            container.addDragView(view, view.findViewById(R.id.cv));
        }

        // The drag layout moves the views, so only the list entries are swapped here to keep both
        // in the same order, and the two rows' badges take their new places. No rebuild runs, so
        // a drag that goes on past several rows is not cut short.
        container.setOnViewSwapListener(new DragLinearLayout.OnViewSwapListener() {
            @Override
            public void onSwap(View firstView, int firstPosition, View secondView, int secondPosition) {

                // Swap in file list
                String firstFile = selected_file_list.get(firstPosition);
                String secondFile = selected_file_list.get(secondPosition);
                selected_file_list.set(firstPosition, secondFile);
                selected_file_list.set(secondPosition, firstFile);
                ((FloatingActionButton) firstView.findViewById(R.id.count)).setImageBitmap(Utility.textToBitmap((secondPosition + 1) + "", 40f, Color.parseColor("#ff6c02")));
                ((FloatingActionButton) secondView.findViewById(R.id.count)).setImageBitmap(Utility.textToBitmap((firstPosition + 1) + "", 40f, Color.parseColor("#ff6c02")));
            }
        });

        // Running this here shows the hint after files are added and hides it once the rebuild
        // leaves no rows.
        updateFileListState();
    }

    /**
     * Only toggles the drag-and-drop hint; the rows themselves come from showSelectedFile.
     */
    public void updateFileListState() {
        if (selected_file_list.size() <= 0) {
            findViewById(R.id.drag_drop_info).setVisibility(View.GONE);
        } else {
            findViewById(R.id.drag_drop_info).setVisibility(View.VISIBLE);
        }
    }

    /**
     * The position is the row's index when its delete button was tapped.
     */
    public void deleteFileDialog(final View view, final int position) {

        String fileName;

        // The name is taken the same way as in showSelectedFile: from the path on legacy devices,
        // and from the document provider otherwise.
        if (DeviceInfo.isLegacyDevice()) {
            fileName = FilenameUtils.getName(selected_file_list.get(position));
        } else {
            DocumentFile documentFile = DocumentFile.fromSingleUri(this, Uri.parse(selected_file_list.get(position)));
            fileName = documentFile.getName();
        }

        // The name is HTML-escaped before it goes inside the bold tags, so characters such as < or
        // & show as text instead of being read as markup. String.valueOf turns a null name into
        // the text null.
        String message = getString(R.string.prompt_remove_1) + " <b>" + "''" + Html.escapeHtml(String.valueOf(fileName)) + "''</b> " + getString(R.string.prompt_remove_2) + " ?";

        // Not cancelable, so the dialog closes only through Yes or No.
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setMessage(Html.fromHtml(message))
                .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // The entry is removed from the list and the row from the layout right
                        // away. The delayed rebuild then renumbers the remaining rows' badges.
                        selected_file_list.remove(position);
                        container.removeDragView(view);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSelectedFile();
                            }
                        }, 1000);
                    }
                })
                .create().show();

    }

    private void joinFile() {

        // Joining needs at least two entries. With zero or one, a prompt shows and nothing is
        // started.
        if (selected_file_list.size() <= 1) {
            DialogUtility.showDialog(this, getString(R.string.prompt_select_two_file));
            return;
        }

        // The output format is fixed to M4A whatever the inputs are.
        RequestInfo.EXTENSION extension = RequestInfo.EXTENSION.M4A;

        // The processor receives this activity both as its context and as its join activity, and
        // it gets the live list itself, in its current dragged order.
        JoinProcessor joinProcessor = new JoinProcessor(this);
        joinProcessor.setJoinActivity(this);
        joinProcessor.joinAudioDialog(selected_file_list, extension);
    }


    /**
     * Each lifecycle callback calls the superclass first, then passes the event on to Revenue when
     * it exists.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(revenue != null)
            revenue.onStart();
    }

    @Override
    protected void onPause(){
        super.onPause();
        if(revenue != null)
            revenue.onPause();
    }

    @Override
    protected void onResume(){
        super.onResume();
        if(revenue != null)
            revenue.onResume();
    }
    @Override
    public void onStop() {
        super.onStop();
        if(revenue != null)
            revenue.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(revenue != null)
            revenue.onDestroy();
    }


    /**
     * Returning true makes the merge_menu items show in the action bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.merge_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow closes this screen.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Opens the picker again, and any accepted files are appended to the current list.
        if (id == R.id.action_new) {
            pickFile();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
