/*
 * Shows the scanned WAV files in one RecyclerView, either grouped by directory or as a flat list
 * for a single directory. The type of adapter that is set decides which view is showing. Paths and
 * selections live in the shared FileList singleton. The storage scan, the cache load and the
 * search and sort tasks all end by swapping or refreshing the adapter. The hosting activity,
 * reached through MainActivityContext, gets the list-mode, selection and conversion calls, and the
 * background work runs as AsyncTasks that touch views only in onPreExecute and onPostExecute.
 */
package grant.wav.to.mp3.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import grant.wav.to.mp3.R;
import grant.wav.to.mp3.adapter.DirectoryAdapter;
import grant.wav.to.mp3.adapter.DirectoryListAdapter;
import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.core.ConvertProcessor;
import grant.wav.to.mp3.file.DirectoryFinder;
import grant.wav.to.mp3.file.FileFinder;
import grant.wav.to.mp3.file.StorageAccess;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.PreferenceUtility;
import grant.wav.to.mp3.utility.Sorter;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * A DirectoryAdapter on the RecyclerView means the directory overview is showing. A
 * DirectoryListAdapter means the files of the directory named by current_directory_name are
 * showing.
 */
public class DirectoryFragment extends Fragment {
    /**
     * Extensions, without the dot, handed to DirectoryFinder on every scan.
     */
    protected final static String[] FILE_EXTENSIONS = new String[]{"wav"};

    View view;
    /**
     * Holds the object returned by the most recent DirectoryFinder.scanStorage call; each scan or
     * refresh overwrites it.
     */
    DirectoryFinder.ScanStorage scan_storage = null;
    /**
     * Sort key and order used by scans and by the Sort task. They start as date, ascending, and
     * the sort dialog changes them as soon as a radio button is checked.
     */
    Sorter.Sort sort = Sorter.Sort.DATE;
    Sorter.Order order = Sorter.Order.ASCENDING;

    TextView no_media = null;
    RecyclerView rv = null;
    /**
     * Stays empty until a directory is opened, and isDirectoryMode treats empty as no open
     * directory. A name equal to the all-files label, ignoring case, stands for the whole shared
     * list instead of one directory_data entry.
     */
    String current_directory_name = "";
    /**
     * Files of the opened directory exactly as the caller passed them in. Searches filter from
     * this list, and the Sort task reorders it and may strip a null from this same list object.
     */
    private ArrayList<String> current_directory_files = new ArrayList<>();


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_directory, container, false);
        rv = view.findViewById(R.id.rv);
        no_media = view.findViewById(R.id.no_media);

        // An empty shared list leads to a storage-access request and a fresh scan. Otherwise
        // loadCache runs, and it only starts a load when the cached-count preference is above
        // zero.
        if(FileList.instance().file_list.size() == 0) {
            requestStorageAccessToScanStorage();
        } else {
            loadCache();
        }

        return view;
    }

    /**
     * When the shared list is empty, this only shows the no-media label and asks for nothing. With
     * files present, it requests storage access and rebuilds the directory overview only if access
     * is granted; a denial leaves the views as they are.
     */
    public void requestStorageAccessToShowDirectories() {
        if(FileList.instance().file_list.size() == 0) {
            if(FileList.instance().file_list.size() > 0) {
                no_media.setVisibility(View.GONE);
            } else {
                no_media.setVisibility(View.VISIBLE);
            }
        } else {
            StorageAccess.requestStorageAccess(MainActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
                @Override
                public void onStorageAccessResult(boolean granted) {
                    if(granted) {
                        loadDirectories();
                    }
                }
            });
        }
    }

    private void requestStorageAccessToScanStorage() {
        StorageAccess.requestStorageAccess(MainActivityContext.instance().activity, new StorageAccess.OnStorageAccessListener() {
            @Override
            public void onStorageAccessResult(boolean granted) {
                if(granted) {
                    scanStorage();
                } else {
                    // Looked up again from the root view rather than read from the field.
                    TextView no_media = view.findViewById(R.id.no_media);
                    no_media.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Starts a scan with the current sort settings and then calls loadCache straight away, without
     * waiting for anything from the returned scan object.
     */
    public void scanStorage() {
        scan_storage = DirectoryFinder.scanStorage(
            this,
            rv,
            view.findViewById(R.id.loading),
            new TextView(MainActivityContext.instance().activity),
            view.findViewById(R.id.no_media),
            FILE_EXTENSIONS,
            sort,
            order,
            0
        );

        loadCache();
    }

    public void loadCache() {
        // A stored count of zero, or no stored value, means there is no cache and no task is
        // started.
        int cache_number_of_files = PreferenceUtility.getIntegerPreference(MainActivityContext.instance().activity, "CACHE_NUMBER_OF_FILES", 0);
        if(cache_number_of_files > 0) {
            new LoadCache(view.findViewById(R.id.loading)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Unlike scanStorage, this first hides the directory toolbar and clears the list with an empty
     * DirectoryListAdapter, and it does not call loadCache after the scan.
     */
    public void refresh() {
        LinearLayout toolbar_holder = view.findViewById(R.id.toolbar_holder);
        toolbar_holder.setVisibility(View.GONE);

        rv.setAdapter(new DirectoryListAdapter(this, new ArrayList<String>(), true));
        scan_storage = DirectoryFinder.scanStorage(
            this,
            rv,
            view.findViewById(R.id.loading),
            new TextView(MainActivityContext.instance().activity),
            view.findViewById(R.id.no_media),
            FILE_EXTENSIONS,
            sort,
            order,
            0
        );
    }

    public void resume() {
        updateSelection();
    }

    /**
     * Builds the directory overview from a copy of the shared list with null and empty paths
     * dropped, together with FileList's directory_data and directory_names. The adapter is set
     * only when both the activity and the RecyclerView exist, while the no-media label and
     * updateListMode run regardless.
     */
    public void loadDirectories() {
        ArrayList<String> file_list = new ArrayList<>();
        for(String fl : FileList.instance().file_list) {
            if(fl != null && !fl.isEmpty()) {
                file_list.add(fl);
            }
        }

        if(MainActivityContext.instance().activity != null && rv != null) {
            rv.setLayoutManager(new LinearLayoutManager(MainActivityContext.instance().activity));
            rv.setHasFixedSize(true);
            rv.setAdapter(new DirectoryAdapter(this, file_list, FileList.instance().directory_data, FileList.instance().directory_names));
        }

        if(no_media != null) {
            if(file_list.size() > 0) {
                no_media.setVisibility(View.GONE);
            } else {
                no_media.setVisibility(View.VISIBLE);
            }
        }


        // Lets the activity re-evaluate the mode, since the adapter type has just changed.
        updateListMode();
    }

    /**
     * Stores the directory as the open one, swaps in a DirectoryListAdapter over its files, and
     * shows the toolbar with the directory name. The back icon switches back to the overview.
     */
    public void openDirectoryFileList(String current_directory_name, ArrayList<String> current_directory_files) {
        this.current_directory_name = current_directory_name;
        this.current_directory_files = current_directory_files;

        rv.setLayoutManager(new LinearLayoutManager(MainActivityContext.instance().activity));
        rv.setHasFixedSize(true);
        rv.setAdapter(new DirectoryListAdapter(this, current_directory_files, true));

        LinearLayout toolbar_holder = view.findViewById(R.id.toolbar_holder);
        toolbar_holder.setVisibility(View.VISIBLE);

        TextView directory_name = view.findViewById(R.id.directory_name);
        directory_name.setText(current_directory_name);

        ImageView back = view.findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The back icon stays hidden for 50 ms. The delayed runnable then makes it visible
                // again, hides the toolbar and rebuilds the overview.
                view.setVisibility(View.INVISIBLE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setVisibility(View.VISIBLE);

                        LinearLayout toolbar_holder = DirectoryFragment.this.view.findViewById(R.id.toolbar_holder);
                        toolbar_holder.setVisibility(View.GONE);

                        loadDirectories();
                    }
                }, 50);
            }
        });

        updateListMode();
    }

    /**
     * List.remove drops only the first matching entry. addFile and addFiles skip paths already
     * present, so they never add a second copy that removeFile would leave behind.
     */
    public void addFile(String file) {
        if(!FileList.instance().selected_files.contains(file)) {
            FileList.instance().selected_files.add(file);
        }
    }

    public void removeFile(String file) {
        if(FileList.instance().selected_files.contains(file)) {
            FileList.instance().selected_files.remove(file);
        }
    }

    /**
     * Runs the same duplicate check for each path, so a path repeated within files is added only
     * once.
     */
    public void addFiles(ArrayList<String> files) {
        for(String file : files) {
            if(!FileList.instance().selected_files.contains(file)) {
                FileList.instance().selected_files.add(file);
            }
        }
    }

    public void removeFiles(ArrayList<String> files) {
        for(String file : files) {
            if(FileList.instance().selected_files.contains(file)) {
                FileList.instance().selected_files.remove(file);
            }
        }
    }

    /**
     * Delegates to the activity; the fragment keeps no conversion state of its own.
     */
    public void convert(ConvertProcessor.FILE_SELECTION selection) {
        MainActivityContext.instance().activity.convert(selection);
    }

    /**
     * True whenever an adapter is set and it is anything other than a DirectoryAdapter. With no
     * RecyclerView or no adapter it reports false.
     */
    public boolean isListMode() {
        boolean list_mode = false;
        if(rv != null) {
            if(rv.getAdapter() != null) {
                list_mode = !(rv.getAdapter() instanceof DirectoryAdapter);
            }
        }
        return list_mode;
    }

    /**
     * Starts as true and turns false only when a DirectoryListAdapter is showing, a directory name
     * is set, and that directory's files contain the first selected path. Example: inside "Music"
     * with selected_files ["a.wav"] and "a.wav" among Music's files, the result is false; with
     * nothing selected it stays true, even in the per-directory list.
     */
    public boolean isDirectoryMode() {
        boolean directory_mode = true;
        if(rv != null) {
            if (rv.getAdapter() != null) {
                if (rv.getAdapter() instanceof DirectoryAdapter) {
                    directory_mode = true;
                }
            }

            if(rv.getAdapter() != null) {
                if(rv.getAdapter() instanceof DirectoryListAdapter) {
                    if (!current_directory_name.isEmpty()) {
                        ArrayList<String> current_directory_files = new ArrayList<>();
                        // The all-files label is matched ignoring case. Any other name is looked
                        // up in directory_data, and the null check below covers a lookup that
                        // finds nothing.
                        if (current_directory_name.equalsIgnoreCase(MainActivityContext.instance().activity.getString(R.string.all_files))) {
                            current_directory_files = FileList.instance().file_list;
                        } else {
                            current_directory_files = FileList.instance().directory_data.get(current_directory_name);
                        }

                        if (FileList.instance().selected_files.size() > 0) {
                            if (current_directory_files != null) {
                                // Only the first selected path is tested, so a selection that
                                // starts with a file from another directory leaves directory mode
                                // on.
                                if (current_directory_files.contains(FileList.instance().selected_files.get(0))) {
                                    directory_mode = false;
                                }
                            }
                        }
                    }
                }
            }
        }
        return directory_mode;
    }

    public void updateListMode() {
        MainActivityContext.instance().activity.updateListMode();
    }

    /**
     * Called from resume. It first redraws whatever adapter is set, then, for the per-directory
     * list, refetches the open directory's files from FileList so changes to the shared data show
     * up.
     */
    public void updateSelection() {
        if(rv != null) {
            if (rv.getAdapter() != null) {
                rv.getAdapter().notifyDataSetChanged();
            }

            if (rv.getAdapter() != null) {
                if (rv.getAdapter() instanceof DirectoryListAdapter) {
                    ArrayList<String> file_list = new ArrayList<>();
                    for (String fl : FileList.instance().file_list) {
                        if(fl != null && !fl.isEmpty()) {
                            file_list.add(fl);
                        }
                    }

                    DirectoryListAdapter adapter = (DirectoryListAdapter) rv.getAdapter();
                    ArrayList<String> current_directory_files = new ArrayList<>();
                    // The all-files entry uses the filtered copy of the shared list, while other
                    // names use their directory_data list as stored.
                    if (current_directory_name.equalsIgnoreCase(MainActivityContext.instance().activity.getString(R.string.all_files))) {
                        current_directory_files = file_list;
                    } else {
                        current_directory_files = FileList.instance().directory_data.get(current_directory_name);
                    }

                    adapter.setFiles(current_directory_files);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public boolean getSelectionMode() {
        return MainActivityContext.instance().activity.getSelectionMode();
    }


    /**
     * Always installs a new DirectoryListAdapter over files, replacing whatever adapter was set,
     * including the directory overview.
     */
    private void updateFileList(ArrayList<String> files) {
        rv.setLayoutManager(new LinearLayoutManager(MainActivityContext.instance().activity));
        rv.setHasFixedSize(true);
        rv.setAdapter(new DirectoryListAdapter(this, files, true));
    }


    /**
     * Acts only while the RecyclerView or its adapter is missing, or while a DirectoryListAdapter
     * is showing, so searches do nothing in the directory overview. A query that is blank after
     * trim restores current_directory_files without starting a task.
     */
    public void search(String file_name) {
        if(rv == null || rv.getAdapter() == null || rv.getAdapter() instanceof DirectoryListAdapter) {
            if (file_name.trim().isEmpty()) {
                updateFileList(current_directory_files);
            } else {
                if (current_directory_files != null) {
                    hideKeyboard();
                    new Search(current_directory_files, file_name, view.findViewById(R.id.loading)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Treats each entry as a content Uri and reads DISPLAY_NAME from the first row of its query.
     * An entry matches when its name contains the query as a substring, ignoring case in the
     * default locale; for example, query "REC" keeps a file whose name is "my_rec.wav". Any
     * exception is printed and that entry is skipped, and the cursor is closed in finally either
     * way.
     */
    private ArrayList<String> searchFiles(ArrayList<String> files, String file_name) {
        ArrayList<String> filtered_files = new ArrayList<>();
        for(String file : files) {
            Cursor cursor = null;
            try {
                cursor = MainActivityContext.instance().activity.getContentResolver().query(Uri.parse(file), new String[]{ MediaStore.MediaColumns.DISPLAY_NAME }, null, null, null);
                if(cursor != null) {
                    int col = 0;
                    cursor.moveToFirst();
                    String name = cursor.getString(col);
                    if(name != null) {
                        if(name.toLowerCase(Locale.getDefault()).contains(file_name.toLowerCase(Locale.getDefault()))) {
                            filtered_files.add(file);
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            } finally {
                FileFinder.closeQuietly(cursor);
            }
        }
        return filtered_files;
    }

    /**
     * Used on legacy devices. It matches on the last path segment returned by
     * FilenameUtils.getName, with the same case-insensitive substring test, and skips null
     * entries.
     */
    private ArrayList<String> searchFilesLegacy(ArrayList<String> files, String file_name) {
        ArrayList<String> filtered_files = new ArrayList<>();
        for(String file : files) {
            if(file != null) {
                String name = FilenameUtils.getName(file);
                if(name != null) {
                    if(name.toLowerCase(Locale.getDefault()).contains(file_name.toLowerCase(Locale.getDefault()))) {
                        filtered_files.add(file);
                    }
                }
            }
        }
        return filtered_files;
    }

    /**
     * Proceeds only when the loading bar is found in the root view. It then hides the soft
     * keyboard using the root view's window token.
     */
    public void hideKeyboard() {
        ProgressBar loading = view.findViewById(R.id.loading);
        if(loading != null) {
            InputMethodManager imm = (InputMethodManager) MainActivityContext.instance().activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }


    /**
     * Builds the sort dialog from dialog_sort_files. The dialog is not shown if the activity is
     * destroyed (API 17 and up) or finishing (older versions).
     */
    public void sortDialog() {
        LinearLayout option_content = new LinearLayout(MainActivityContext.instance().activity);
        View.inflate(MainActivityContext.instance().activity, R.layout.dialog_sort_files, option_content);

        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivityContext.instance().activity);
        builder.setTitle(R.string.sort_files);
        builder.setView(option_content)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        sortFiles();
                    }
                });

        Dialog dialog = builder.create();
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if(MainActivityContext.instance().activity.isDestroyed()) {
                return;
            }
        } else {
            if(MainActivityContext.instance().activity.isFinishing()) {
                return;
            }
        }
        dialog.show();


        // Radio buttons are looked up through the shown dialog and preset to match the current
        // sort and order.
        if(sort == Sorter.Sort.NAME) {
            ((AppCompatRadioButton) dialog.findViewById(R.id.name)).setChecked(true);
        }
        if(sort == Sorter.Sort.DATE) {
            ((AppCompatRadioButton) dialog.findViewById(R.id.date)).setChecked(true);
        }
        if(sort == Sorter.Sort.SIZE) {
            ((AppCompatRadioButton) dialog.findViewById(R.id.size)).setChecked(true);
        }

        if(order == Sorter.Order.ASCENDING) {
            ((AppCompatRadioButton) dialog.findViewById(R.id.ascend)).setChecked(true);
        }
        if(order == Sorter.Order.DESCENDING) {
            ((AppCompatRadioButton) dialog.findViewById(R.id.descend)).setChecked(true);
        }


        // These listeners write sort and order as soon as a button is checked, so Cancel only
        // closes the dialog and the new choice still applies to later scans. Okay additionally
        // re-sorts the open list.
        RadioGroup sort_states = dialog.findViewById(R.id.sort_states);
        sort_states.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch(checkedId) {
                    case R.id.name :
                        sort = Sorter.Sort.NAME;
                        break;

                    case R.id.date :
                        sort = Sorter.Sort.DATE;
                        break;

                    case R.id.size :
                        sort = Sorter.Sort.SIZE;
                        break;

                    default :
                        break;
                }
            }
        });

        RadioGroup orders = dialog.findViewById(R.id.orders);
        orders.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                switch(checkedId) {
                    case R.id.ascend :
                        order = Sorter.Order.ASCENDING;
                        break;

                    case R.id.descend :
                        order = Sorter.Order.DESCENDING;
                        break;

                    default :
                        break;
                }
            }
        });
    }


    /**
     * Only the per-directory list can be sorted. It sorts current_directory_files rather than any
     * search result on screen, and the task hands the sorted list back to the same adapter.
     */
    private void sortFiles() {
        if(rv != null) {
            if (rv.getAdapter() != null && rv.getAdapter() instanceof DirectoryListAdapter) {
                DirectoryListAdapter directory_adapter = (DirectoryListAdapter) rv.getAdapter();
                if(current_directory_files != null) {
                    new Sort(current_directory_files, directory_adapter, view.findViewById(R.id.loading)).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Sorts through the activity context. If sort matches none of the three keys, the result is an
     * empty list.
     */
    private ArrayList<String> sortFiles(ArrayList<String> files) {
        ArrayList<String> sorted_files = new ArrayList<>();
        if(sort == Sorter.Sort.NAME) {
            sorted_files = Sorter.sortByName(MainActivityContext.instance().activity, files, order);
        } else if(sort == Sorter.Sort.DATE) {
            sorted_files = Sorter.sortByLastModified(MainActivityContext.instance().activity, files, order);
        } else if(sort == Sorter.Sort.SIZE) {
            sorted_files = Sorter.sortBySize(MainActivityContext.instance().activity, files, order);
        }
        return sorted_files;
    }

    /**
     * Legacy variant that sorts without a context, with the same empty-list fallback.
     */
    private ArrayList<String> sortFilesLegacy(ArrayList<String> files) {
        ArrayList<String> sorted_files = new ArrayList<>();
        if(sort == Sorter.Sort.NAME) {
            sorted_files = Sorter.sortFilesByNameLegacy(files, order);
        } else if(sort == Sorter.Sort.DATE) {
            sorted_files = Sorter.sortFilesByLastModifiedLegacy(files, order);
        } else if(sort == Sorter.Sort.SIZE) {
            sorted_files = Sorter.sortFilesBySizeLegacy(files, order);
        }
        return sorted_files;
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    /**
     * Filters files against query off the UI thread, choosing between the legacy name match and
     * the content-resolver lookup. It shows the result in a new DirectoryListAdapter, and the
     * no-media label appears when nothing matched.
     */
    public class Search extends AsyncTask<String, Integer, String> {
        ArrayList<String> filtered_files;
        ArrayList<String> files;
        ProgressBar loading;
        String query;

        public Search(ArrayList<String> files, String query, ProgressBar loading) {
            this.files = files;
            this.query = query;
            this.loading = loading;
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            if(DeviceInfo.isLegacyDevice()) {
                filtered_files = searchFilesLegacy(files, query);
            } else {
                filtered_files = searchFiles(files, query);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            loading.setVisibility(View.GONE);

            updateFileList(filtered_files);

            if(filtered_files.size() > 0) {
                no_media.setVisibility(View.GONE);
            } else {
                no_media.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sorts the list handed in and gives the result to the existing adapter through setFiles,
     * keeping the same adapter object.
     */
    public class Sort extends AsyncTask<String, Integer, String> {
        ArrayList<String> adapter_files;
        ArrayList<String> sorted_files;
        DirectoryListAdapter adapter;
        ProgressBar loading;

        public Sort(ArrayList<String> adapter_files, DirectoryListAdapter adapter, ProgressBar loading) {
            this.adapter_files = adapter_files;
            this.adapter = adapter;
            this.loading = loading;
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // List.remove(Object) drops only the first null. The list is the caller's own, so the
            // fragment's current_directory_files loses that entry too.
            if(adapter_files.contains(null)) {
                adapter_files.remove(null);
            }

            if(DeviceInfo.isLegacyDevice()) {
                sorted_files = sortFilesLegacy(adapter_files);
            } else {
                sorted_files = sortFiles(adapter_files);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            loading.setVisibility(View.GONE);

            if(adapter != null) {
                adapter.setFiles(sorted_files);
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fills FileList.file_list before the directory overview is built. It copies the in-memory
     * list when one exists, and otherwise reads the cached files through FileFinder.
     */
    public class LoadCache extends AsyncTask<String, Integer, String> {
        ArrayList<String> all_files = new ArrayList<>();
        ProgressBar loading;

        public LoadCache(ProgressBar loading) {
            this.loading = loading;
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... strings) {
            // Copying element by element makes all_files a separate list from the one it will
            // replace.
            if(FileList.instance().file_list.size() > 0) {
                for(String file : FileList.instance().file_list) {
                    all_files.add(file);
                }
            } else {
                all_files = FileFinder.getCachedFiles(MainActivityContext.instance().activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String string) {
            super.onPostExecute(string);
            loading.setVisibility(View.GONE);

            // The shared list is replaced before loadDirectories reads it, so the overview
            // reflects what was just loaded.
            FileList.instance().file_list = all_files;
            loadDirectories();
            if(all_files.size() > 0) {
                no_media.setVisibility(View.GONE);
            } else {
                no_media.setVisibility(View.VISIBLE);
            }
        }
    }
}
