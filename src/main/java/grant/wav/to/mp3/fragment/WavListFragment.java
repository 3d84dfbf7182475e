/*
 * Shows WAV audio files in a RecyclerView and lets the user pick, search and sort them for
 * conversion. On view creation it either asks for storage access and scans storage, or reloads the
 * list from the shared FileList.instance().file_list and the cached files. Search, Sort and
 * LoadCache do their work on the AsyncTask thread pool while the loading spinner is shown, then
 * update the list on the main thread. The sort and order fields are shared between the sort dialog
 * and the sort helpers. Legacy devices work with absolute file paths and newer ones with content
 * URI strings, so each picker, search and sort step branches on DeviceInfo.isLegacyDevice().
 */
package grant.wav.to.mp3.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import grant.wav.to.mp3.BatchPickerActivity;
import grant.wav.to.mp3.R;
import grant.wav.to.mp3.adapter.WavListAdapter;
import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.core.ConvertProcessor;
import grant.wav.to.mp3.db.MediaDB;
import grant.wav.to.mp3.file.FileFinder;
import grant.wav.to.mp3.file.FileFolderPicker;
import grant.wav.to.mp3.file.FileFolderPickerLegacy;
import grant.wav.to.mp3.file.StorageAccess;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.DialogUtility;
import grant.wav.to.mp3.utility.FileManager;
import grant.wav.to.mp3.utility.PreferenceUtility;
import grant.wav.to.mp3.utility.Sorter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Most work is passed to the activity held by MainActivityContext.instance(), so every method here
 * expects that activity to be set before the fragment is used.
 */
public class WavListFragment extends Fragment {

    public String name = "";
    MediaDB db = null;
    RecyclerView rv = null;
    String query = "";
    /**
     * Holds the handle returned by the last FileFinder.scanStorage call so onPause can cancel it;
     * it is null until the first scan.
     */
    FileFinder.ScanStorage scan_storage = null;
    /**
     * This is the current sort key and direction. The radio listeners in sortDialog write them,
     * and sortFiles and sortFilesLegacy read them when a Sort task runs.
     */
    Sorter.Sort sort = Sorter.Sort.DATE;
    Sorter.Order order = Sorter.Order.ASCENDING;
    View view;


    /**
     * The extensions are lowercase and have no dot. Each check adds "." and lowercases the file
     * name first, so "Take1.WAV" matches the "wav" entry.
     */
    protected static final String[] FILE_EXTENSIONS = new String[] {
            "wav"
    };

    public WavListFragment() {

    }


    /**
     * Builds the list view, then picks its data source. If the shared file_list is empty (for
     * example on first launch), it asks for storage access and scans. Otherwise the list is
     * refilled from what is already known.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_file_list, container, false);

        db = new MediaDB(MainActivityContext.instance().activity);

        FileManager.createDefaultFolder();

        rv = view.findViewById(R.id.rv);
        rv.setLayoutManager(new LinearLayoutManager(MainActivityContext.instance().activity));
        // This tells RecyclerView that its own size does not change with adapter contents, so item
        // changes do not force a relayout of the whole view.
        rv.setHasFixedSize(true);

        // file_list is read through FileList.instance(), so its contents carry over when this
        // fragment's view is created again.
        if (FileList.instance().file_list.size() ==  0) {

            requestStorageAccessToScanStorage();

        } else {

            loadCache();
        }



        return view;
    }

    /**
     * Only rebinds the current rows through updateSelection. It does not rescan or reload
     * anything.
     */
    public void resume() {

        updateSelection();
    }

    /**
     * If access is granted, a scan starts. If it is denied, the empty-list message is shown and
     * the activity reloads its directory list through updateDirectory.
     */
    private void requestStorageAccessToScanStorage() {

        StorageAccess.requestStorageAccess(MainActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {

            @Override
            public void onStorageAccessResult(boolean success) {

                if (success) {

                    scanStorage();

                } else {

                    TextView no_media = view.findViewById(R.id.no_media);
                    no_media.setVisibility(View.VISIBLE);

                    updateDirectory();
                }
            }
        });
    }


    /**
     * The path TextView is created here and not added to any layout; it only fills the parameter
     * FileFinder.scanStorage expects. The returned handle is kept so onPause can cancel the scan.
     */
    public void scanStorage() {

        ProgressBar loading = view.findViewById(R.id.loading);
        TextView no_media = view.findViewById(R.id.no_media);
        TextView path = new TextView(MainActivityContext.instance().activity);

        scan_storage = FileFinder.scanStorage(this, rv, loading, path, no_media, FILE_EXTENSIONS, sort, order, 0);

        // loadCache is called right after the scan is started, so the list shows whatever the
        // cache holds at that point.
        loadCache();
    }

    /**
     * The preference CACHE_NUMBER_OF_FILES defaults to 0. When it is 0 or less, no task runs and
     * the list and empty message stay as they are.
     */
    public void loadCache() {

        int cache_num = PreferenceUtility.getIntegerPreference(MainActivityContext.instance().activity, "CACHE_NUMBER_OF_FILES", 0);
        if (cache_num > 0) {

            ProgressBar loading = view.findViewById(R.id.loading);
            new LoadCache(loading).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    /**
     * If access is denied, nothing happens. If it is granted, the device decides which picker
     * opens, and a scan is also started when no files are known yet.
     */
    public void pickFile() {

        StorageAccess.requestStorageAccess(MainActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {

            @Override
            public void onStorageAccessResult(boolean success) {

                if (success) {

                    if (DeviceInfo.isLegacyDevice()) {

                        pickFilesLegacy();

                    } else {

                        pickFiles();
                    }

                    if (FileList.instance().file_list.size() == 0) {

                        scanStorage();
                    }

                }

            }
        });
    }


    // Pick files for older devices.
    private void pickFilesLegacy() {

        // The legacy picker returns File objects. Only files whose absolute path ends in a listed
        // extension are kept. For example, picking a.wav and b.mp3 sends only a.wav's path to
        // BatchPickerActivity. An empty pick does nothing, and a pick with no WAV files shows
        // prompt_wrong_file.
        FileFolderPickerLegacy.pickFile(MainActivityContext.instance().activity, FileFolderPickerLegacy.FilePickerMode.MULTIPLE, new FileFolderPickerLegacy.OnFileSelectedListener() {
            @Override
            public void onFileSelected(List<File> files) {

                if (files.size() != 0) {

                    ArrayList<String> selected_files = new ArrayList<>();

                    for (File f : files) {

                        boolean audio_file = false;
                        for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
                            if (f.getAbsolutePath().toLowerCase(Locale.getDefault()).endsWith("." + FILE_EXTENSIONS[i])) {
                                // It is a wav file.
                                audio_file = true;
                                break;
                            }
                        }

                        if (audio_file) {

                            selected_files.add(f.getAbsolutePath());
                        }
                    }

                    if (selected_files.size() > 0) {

                        Intent intent = new Intent(MainActivityContext.instance().activity, BatchPickerActivity.class);
                        intent.putExtra("FILES", selected_files);

                        MainActivityContext.instance().activity.startActivity(intent);

                    } else {

                        DialogUtility.showDialog(MainActivityContext.instance().activity, getString(R.string.prompt_wrong_file));
                    }
                }
            }
        });
    }


    // Pick files on newer devices.
    private void pickFiles() {

        MainActivityContext.instance().activity.picker.pickFile(FileFolderPicker.FilePickerMode.MULTIPLE, "*/*", new FileFolderPicker.OnFileSelectedListener() {

            @Override
            public void onFileSelected(ArrayList<String> picked_files) {

                if (picked_files == null) {
                    return;
                }

                ArrayList<String> selected_files = new ArrayList<>();

                for (String s : picked_files) {

                    // A content URI often has no file extension in it. Each one is therefore
                    // wrapped in a DocumentFile so its display name can be tested instead.
                    DocumentFile file = DocumentFile.fromSingleUri(MainActivityContext.instance().activity, Uri.parse(s));

                    if (file != null && file.exists()) {

                        // A missing name becomes "". That never ends with ".wav", so the entry is
                        // skipped.
                        String display_name = file.getName() == null ? "" : file.getName();

                        boolean audio_file = false;
                        for (int i = 0; i < FILE_EXTENSIONS.length; i++) {
                            if (display_name.toLowerCase(Locale.getDefault()).endsWith("." + FILE_EXTENSIONS[i])) {
                                // It is a wav file.
                                audio_file = true;
                                break;
                            }
                        }

                        if (audio_file) {

                            selected_files.add(s);
                        }
                    }
                }

                if (selected_files.size() > 0) {

                    Intent intent = new Intent(MainActivityContext.instance().activity, BatchPickerActivity.class);
                    // ArrayList is Serializable, so this call stores the list as a serializable
                    // extra under the key "FILES".
                    intent.putExtra("FILES", selected_files);

                    MainActivityContext.instance().activity.startActivity(intent);

                } else {

                    DialogUtility.showDialog(MainActivityContext.instance().activity, getString(R.string.prompt_wrong_file));
                }
            }
        });
    }


    /**
     * Null is ignored, and a path already present is not added again, so each entry appears at
     * most once in selected_files.
     */
    public void addFile(String file) {

        if (null == file) {
            return;
        }

        if (! FileList.instance().selected_files.contains(file)) {

            FileList.instance().selected_files.add(file);
        }
    }


    /**
     * Null is ignored. Because addFile keeps entries unique, removing the one match clears the
     * file from the selection.
     */
    public void removeFile(String file) {

        if (null == file) {
            return;
        }

        if (FileList.instance().selected_files.contains(file)) {

            FileList.instance().selected_files.remove(file);
        }
    }


    /**
     * This method, updateDirectory, convert and getSelectionMode only pass the call on to the
     * activity and keep no state here.
     */
    public void updateListMode() {

        MainActivityContext.instance().activity.updateListMode();
    }

    public void updateDirectory() {

        MainActivityContext.instance().activity.loadDirectories();
    }

    public void convert(ConvertProcessor.FILE_SELECTION file_selection) {

        MainActivityContext.instance().activity.convert(file_selection);
    }

    /**
     * This is safe to call before onCreateView or before any adapter is set. notifyDataSetChanged
     * makes the adapter rebind every visible row.
     */
    public void updateSelection() {

        if (rv != null) {
            if (rv.getAdapter() != null) {
                rv.getAdapter().notifyDataSetChanged();
            }
        }
    }

    public boolean getSelectionMode() {

        return MainActivityContext.instance().activity.getSelectionMode();
    }

    /**
     * This always asks for access and rescans, unlike onCreateView, which rescans only when
     * file_list is empty.
     */
    public void refresh() {

        requestStorageAccessToScanStorage();
    }

    /**
     * A blank or whitespace-only query restores the full list through loadCache. Otherwise the
     * cached files are filtered. If getCachedFiles returns null, the current list stays on screen.
     */
    public void search(String query) {

        if (query.trim().isEmpty()) {

            loadCache();
            return;
        }


        ArrayList<String> files = FileFinder.getCachedFiles(MainActivityContext.instance().activity);
        if (null == files) {
            return;
        }

        // The keyboard is hidden before the task starts so it does not cover the results.
        hideKeyboard();

        ProgressBar loading = view.findViewById(R.id.loading);
        new Search(files, query, loading).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Filters the given list by file name on a background thread, then replaces the adapter with
     * one holding only the matches.
     */
    public class Search extends AsyncTask<String, Integer, String> {

        ArrayList<String> all_files;
        String query;
        ArrayList<String> filtered_files;
        ProgressBar loading;

        public Search(ArrayList<String> files, String query, ProgressBar loading) {

            this.all_files = files;
            this.query = query;
            this.loading = loading;
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
        }

        /**
         * Nothing is returned. The result goes through the filtered_files field, which AsyncTask
         * makes visible to onPostExecute on the main thread.
         */
        @Override
        protected String doInBackground(String... strings) {

            if (DeviceInfo.isLegacyDevice()) {

                filtered_files = searchFilesLegacy(all_files, query);

            } else {

                filtered_files = searchFiles(all_files, query);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            loading.setVisibility(View.GONE);

            rv.setAdapter(new WavListAdapter(WavListFragment.this, filtered_files, true));

            // When the filter finds nothing, the empty-list message is shown instead of a blank
            // list.
            if (filtered_files.size() > 0) {

                TextView no_media = view.findViewById(R.id.no_media);
                no_media.setVisibility(View.GONE);

            } else {

                TextView no_media = view.findViewById(R.id.no_media);
                no_media.setVisibility(View.VISIBLE);
            }
        }
    }


    // Search files for older devices.
    private ArrayList<String> searchFilesLegacy(ArrayList<String> files, String query) {

        // This is a case-insensitive substring test on the name after the last path separator
        // only. For example, query "rec" matches "/sdcard/Music/my_record.wav" but not
        // "/sdcard/Recordings/a.wav", because directories are ignored. Null paths and null names
        // are skipped.
        ArrayList<String> filtered_files = new ArrayList<>();

        for (String file : files) {

            if (file == null) {
                continue;
            }

            String filename = FilenameUtils.getName(file);

            if (filename == null) {
                continue;
            }

            if (filename.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                // Add the file path to the list.
                filtered_files.add(file);
            }
        }

        return filtered_files;
    }


    /**
     * Each entry is a content URI string. One ContentResolver query per file fetches its
     * DISPLAY_NAME, which is then matched the same way as in searchFilesLegacy.
     */
    private ArrayList<String> searchFiles(ArrayList<String> files, String query) {

        ArrayList<String> filtered_files = new ArrayList<>();

        for (String file : files) {

            Cursor c = null;

            try {

                c = MainActivityContext.instance().activity.getContentResolver().query(Uri.parse(file), new String[] {
                        MediaStore.MediaColumns.DISPLAY_NAME
                }, null, null, null);

                if (c != null) {

                    // If the cursor has no row, getString throws. The catch below then skips that
                    // file and the loop continues.
                    c.moveToFirst();

                    String filename = c.getString(0);

                    if (filename == null) {
                        // Skipping with continue inside the try still runs the finally block, so
                        // the cursor is closed for that file too.
                        continue;
                    }

                    if (filename.toLowerCase(Locale.getDefault()).contains(query.toLowerCase(Locale.getDefault()))) {
                        // Add uri to the list.
                        filtered_files.add(file);
                    }
                }

            } catch (Exception e) {
                // A failure on one file only drops that file from the results. The other files are
                // still checked.
                e.printStackTrace();
            } finally {

                FileFinder.closeQuietly(c);
            }
        }

        return filtered_files;
    }




    /**
     * The soft keyboard is hidden through the fragment root's window token. The loading-view check
     * means this does nothing when the layout has no R.id.loading view.
     */
    public void hideKeyboard() {

        ProgressBar loading = view.findViewById(R.id.loading);
        InputMethodManager imm;
        if (loading != null) {

            imm = (InputMethodManager) MainActivityContext.instance().activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Collapses the activity's search action item and iconifies its SearchView, returning the
     * toolbar from search mode.
     */
    private void closeSearch() {

        MainActivityContext.instance().activity.myActionMenuItem.collapseActionView();
        MainActivityContext.instance().activity.searchView.setIconified(true);
        MainActivityContext.instance().activity.searchView.onActionViewCollapsed();
    }


    /**
     * Shows a dialog with sort key and direction choices and runs sortFiles when OK is pressed.
     * The radio buttons are looked up only after show(), because the dialog's content view is
     * installed then; an earlier lookup could return null.
     */
    public void sortDialog() {

        LinearLayout layout = new LinearLayout(MainActivityContext.instance().activity);
        View.inflate(MainActivityContext.instance().activity, R.layout.dialog_sort_files, layout);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityContext.instance().activity);

        // Set title
        builder.setTitle(R.string.sort_files);

        // Inflate and set the layout for the dialog
        builder.setView(layout)
                // Add action buttons
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        sortFiles();
                    }
                });

        // Create the AlertDialog object.
        Dialog dialog = builder.create();

        // isDestroyed exists only from API 17, so older versions check isFinishing instead.
        // Showing a dialog for a gone activity would fail with a bad window token.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Check if the activity has been destroyed.
            if (MainActivityContext.instance().activity.isDestroyed()) {
                // The activity has already been closed.
                return;
            }
        } else {

            // Check if the activity has finished.
            if (MainActivityContext.instance().activity.isFinishing()) {
                return;
            }
        }

        dialog.show();

        // Only one sort check below can match, so exactly the current key and direction start
        // checked. This happens before the listeners are attached, so it does not trigger them.
        if (sort == Sorter.Sort.NAME) {
            AppCompatRadioButton btn = dialog.findViewById(R.id.name);
            btn.setChecked(true);
        }

        if (sort == Sorter.Sort.DATE) {
            AppCompatRadioButton btn = dialog.findViewById(R.id.date);
            btn.setChecked(true);
        }

        if (sort == Sorter.Sort.SIZE) {
            AppCompatRadioButton btn = dialog.findViewById(R.id.size);
            btn.setChecked(true);
        }


        if (order == Sorter.Order.ASCENDING) {

            AppCompatRadioButton btn = dialog.findViewById(R.id.ascend);
            btn.setChecked(true);
        }

        if (order == Sorter.Order.DESCENDING) {

            AppCompatRadioButton btn = dialog.findViewById(R.id.descend);
            btn.setChecked(true);
        }


        // A new choice is written to the sort and order fields as soon as it changes. Pressing OK
        // then sorts with those values.
        RadioGroup sort_states = dialog.findViewById(R.id.sort_states);
        sort_states.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.date) {
                    sort = Sorter.Sort.DATE;
                } else if (checkedId == R.id.name) {
                    sort = Sorter.Sort.NAME;
                } else if (checkedId == R.id.size) {
                    sort = Sorter.Sort.SIZE;
                }

            }
        });

        RadioGroup orders = dialog.findViewById(R.id.orders);
        orders.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {

                if (checkedId == R.id.ascend) {
                    order = Sorter.Order.ASCENDING;
                } else if (checkedId == R.id.descend) {
                    order = Sorter.Order.DESCENDING;
                }

            }
        });


    }




    /**
     * This sorts whatever the adapter currently shows, which may be search results rather than the
     * full list. If there is no view list or no adapter yet, it returns quietly.
     */
    private void sortFiles() {

        if (rv == null) {
            return;
        }

        if (rv.getAdapter() == null) {
            return;
        }

        WavListAdapter adapter = (WavListAdapter) rv.getAdapter();

        if (adapter == null) {
            return;
        }

        ArrayList<String> files = adapter.getFiles();

        if (files == null) {
            return;
        }

        ProgressBar loading = view.findViewById(R.id.loading);
        new Sort(files, adapter, loading).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Sorts the adapter's list off the main thread, then gives the sorted list to the same adapter
     * instead of creating a new one.
     */
    public class Sort extends AsyncTask<String, Integer, String> {

        ArrayList<String> adapter_files;
        WavListAdapter adapter;
        ArrayList<String> sorted_files;
        ProgressBar loading;

        public Sort(ArrayList<String> files, WavListAdapter adapter, ProgressBar loading) {

            this.adapter_files = files;
            this.adapter = adapter;
            this.loading = loading;
        }


        @Override
        protected void onPreExecute() {

            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            // Drop a null entry before sorting.
            if (adapter_files.contains(null)) {

                adapter_files.remove(null);
            }

            // Sort files.
            if (DeviceInfo.isLegacyDevice()) {

                // Legacy sorting works on plain paths. The other branch works on URI strings and
                // passes the activity to Sorter.
                sorted_files = sortFilesLegacy(adapter_files);
            } else {

                sorted_files = sortFiles(adapter_files);
            }

            return null;
        }


        @Override
        protected void onPostExecute(String file) {
            super.onPostExecute(file);

            loading.setVisibility(View.GONE);

            // The adapter keeps its position as the RecyclerView's adapter. Only its data is
            // swapped, and notifyDataSetChanged redraws every row.
            if (adapter != null) {

                adapter.setFiles(sorted_files);
                adapter.notifyDataSetChanged();
            }


        }
    }


    /**
     * Picks the Sorter method that matches the sort field and passes the current order. If sort
     * matches none of the three keys, the empty list created first is returned.
     */
    private ArrayList<String> sortFiles(ArrayList<String> files) {

        ArrayList<String> sorted = new ArrayList<>();

        if (sort == Sorter.Sort.NAME) {
            // Sort files by name.
            sorted = Sorter.sortByName(MainActivityContext.instance().activity, files, order);

        } else if (sort == Sorter.Sort.DATE) {
            // Sort files by modified date.
            sorted = Sorter.sortByLastModified(MainActivityContext.instance().activity, files, order);

        } else if (sort == Sorter.Sort.SIZE) {
            // Sort files by size.
            sorted = Sorter.sortBySize(MainActivityContext.instance().activity, files, order);
        }

        return sorted;
    }


    // Sort files for older devices.
    private ArrayList<String> sortFilesLegacy(ArrayList<String> files) {

        // Same choice of key as sortFiles, but these Sorter methods take no Context because they
        // work on file paths.
        ArrayList<String> sorted = new ArrayList<>();

        if (sort == Sorter.Sort.NAME) {
            // Sort files by name.
            sorted = Sorter.sortFilesByNameLegacy(files, order);

        } else if (sort == Sorter.Sort.DATE) {
            // Sort files by modified date.
            sorted = Sorter.sortFilesByLastModifiedLegacy(files, order);

        } else if (sort == Sorter.Sort.SIZE) {
            // Sort files by size.
            sorted = Sorter.sortFilesBySizeLegacy(files, order);
        }

        return sorted;
    }


    /**
     * Stopping the scan when the fragment pauses keeps it from running in the background.
     * cancel(true) may also interrupt its worker, and the spinner is hidden because the scan will
     * not finish and hide it.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (scan_storage != null) {

            scan_storage.cancel(true);
            ProgressBar loading = view.findViewById(R.id.loading);
            loading.setVisibility(View.GONE);
        }
    }



    /**
     * Fills the list from known files on a background thread, then installs a new adapter on the
     * main thread.
     */
    public class LoadCache extends AsyncTask<String, Integer, String> {

        ProgressBar loading;
        ArrayList<String> all_files = new ArrayList<>();

        public LoadCache(ProgressBar loading) {

            this.loading = loading;
        }


        @Override
        protected void onPreExecute() {

            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {

            // Entries are copied one by one, so the adapter gets its own list rather than
            // FileList's. Later changes to file_list do not change the displayed rows until the
            // next load.
            if (FileList.instance().file_list.size() > 0) {

                for (String file : FileList.instance().file_list) {

                    all_files.add(file);
                }
            } else {

                // When file_list is empty, the files cached by FileFinder for this activity are
                // used instead.
                all_files = FileFinder.getCachedFiles(MainActivityContext.instance().activity);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            
            // The loaded files become the list, and the spinner goes.
            loading.setVisibility(View.GONE);
            rv.setAdapter(new WavListAdapter(WavListFragment.this, all_files, true));

            // An empty load shows the empty-list message, and a non-empty one hides it.
            if (all_files.size() > 0) {

                TextView no_media = view.findViewById(R.id.no_media);
                no_media.setVisibility(View.GONE);

            } else {

                TextView no_media = view.findViewById(R.id.no_media);
                no_media.setVisibility(View.VISIBLE);
            }
        }
    }







}
