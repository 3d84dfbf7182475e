/*
 * A scan flows from a ScanStorage task through several steps. doInBackground calls find, which
 * walks the folders or queries the media store, and then sorts the list. onPostExecute then calls
 * keep, which replaces the lists in the shared FileList singleton, caches the paths as JSON in
 * preferences and regroups them with generateDirectories. Only after that does the subclass's
 * onScanned pass the list to the UI. generateDirectoryData does the same find and keep on the
 * calling thread, without sorting or progress.
 */
package grant.wav.to.mp3.file;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;

import grant.wav.to.mp3.R;
import grant.wav.to.mp3.adapter.WavListAdapter;
import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.fragment.WavListFragment;
import grant.wav.to.mp3.model.MyFile;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.PreferenceUtility;
import grant.wav.to.mp3.utility.Sorter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * Scans the storage for files with given extensions: legacy devices walk external storage and
 * list paths; the others ask the media store for its audio files and list their content URIs.
 * The result is kept in FileList (and in preferences) and grouped by folder.
 */
public class FileFinder {
    /**
     * Preference keys under which keep caches the JSON list of files and their count.
     */
    private static final String CACHE_FILES = "CACHE_FILES";
    private static final String CACHE_NUMBER_OF_FILES = "CACHE_NUMBER_OF_FILES";
    private static final String[] DEFAULT_EXTENSIONS = {"wav"};

    public static ScanStorage scanStorage(final WavListFragment fragment, final RecyclerView rv, ProgressBar loading, TextView path,
                                          TextView no_media, String[] extensions, Sorter.Sort sort, Sorter.Order order, int depth) {
        // onScanned runs on the main thread after keep, so the adapter receives the sorted list
        // that FileList now holds.
        ScanStorage scan = new ScanStorage(loading, path, no_media, extensions, sort, order, depth) {
            @Override
            protected void onScanned(ArrayList<String> files) {
                rv.setAdapter(new WavListAdapter(fragment, files, true));
                fragment.updateDirectory();
            }
        };
        scan.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return scan;
    }

    /**
     * The rescan behind MainActivity.refreshFileList: runs at once and regroups the folders.
     */
    public static void generateDirectoryData(Context context) {
        ArrayList<MyFile> data = new ArrayList<>();
        // depth 0 walks without a limit, and a null scan means no progress updates and no cancel
        // checks; the list keeps the order in which it was found.
        keep(context, find(context, DEFAULT_EXTENSIONS, 0, data, null), data);
    }

    /**
     * Groups FileList.file_list into directory_data by folder name; directory_names holds
     * R.string.all_files first, then the folders by name.
     */
    public static void generateDirectories(Context context) {
        FileList list = FileList.instance();
        // Both collections are emptied first, so folders with no remaining files disappear.
        list.directory_data.clear();
        list.directory_names.clear();
        HashMap<String, String> folders = new HashMap<>();
        for (MyFile data : list.file_list_data) {
            // FILE_PATH is "/storage/" plus RELATIVE_PATH, so "Music/Rec/" gives
            // File("/storage/Music/Rec/").getName() = "Rec"; a null RELATIVE_PATH gives "storage".
            folders.put(data.FILE_URI, new File(data.FILE_PATH).getName());
        }
        for (String file : list.file_list) {
            if (file == null || file.isEmpty()) continue;
            // On legacy devices "/sdcard/Music/a.wav" gives "Music"; otherwise an entry without a
            // matching MyFile gives null and is skipped.
            String folder = DeviceInfo.isLegacyDevice() ? new File(file).getParentFile().getName() : folders.get(file);
            if (folder == null) continue;
            // Groups are keyed by folder name only, so two folders with the same name in different
            // places share one group.
            if (!list.directory_data.containsKey(folder)) {
                list.directory_data.put(folder, new ArrayList<String>());
                list.directory_names.add(folder);
            }
            list.directory_data.get(folder).add(file);
        }
        // The sort runs before all_files is inserted, so that label stays at index 0.
        Collections.sort(list.directory_names, String.CASE_INSENSITIVE_ORDER);
        list.directory_names.add(0, context.getString(R.string.all_files));
    }

    /**
     * The files of the last scan, from preferences; empty when none was kept.
     */
    public static ArrayList<String> getCachedFiles(Context context) {
        ArrayList<String> files = new ArrayList<>();
        try {
            // The "[]" default gives an empty list; bad JSON lands in the catch, which keeps any
            // entries already added.
            JSONArray cached = new JSONArray(PreferenceUtility.getStringPreference(context, CACHE_FILES, "[]"));
            for (int i = 0; i < cached.length(); i++) files.add(cached.getString(i));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return files;
    }

    /**
     * Close errors are swallowed so that a finally block calling this cannot throw.
     */
    public static void closeQuietly(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    static void keep(Context context, ArrayList<String> files, ArrayList<MyFile> data) {
        // The given lists themselves become FileList's state, and generateDirectories reads them,
        // so they must be in place before it runs.
        FileList.instance().file_list = files;
        FileList.instance().file_list_data = data;
        PreferenceUtility.saveStringPreference(context, CACHE_FILES, new JSONArray(files).toString());
        PreferenceUtility.saveIntegerPreference(context, CACHE_NUMBER_OF_FILES, files.size());
        generateDirectories(context);
    }

    /**
     * Lists the files with the extensions; depth limits the legacy walk (0: no limit). Non-legacy
     * entries get their MyFile in data.
     */
    static ArrayList<String> find(Context context, String[] extensions, int depth, ArrayList<MyFile> data, ScanStorage scan) {
        ArrayList<String> files = new ArrayList<>();
        if (DeviceInfo.isLegacyDevice()) {
            // level starts at 1 for the storage root, so depth 1 lists only the root's files, and
            // depth 2 adds one level of subfolders.
            walk(Environment.getExternalStorageDirectory(), extensions, depth, 1, files, scan);
            return files;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{
                    MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.RELATIVE_PATH}, null, null, null);
            // With no selection, every audio entry comes back and the extension check filters it;
            // a cancelled scan stops between rows and keeps what it already has.
            while (cursor != null && cursor.moveToNext() && (scan == null || !scan.isCancelled())) {
                String name = cursor.getString(1);
                if (name == null || !hasExtension(name, extensions)) continue;
                MyFile file = new MyFile();
                file.FILE_URI = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString();
                file.FILE_NAME = name;
                file.FILE_SIZE = cursor.getLong(2);
                // DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds, e.g.
                // 1700000000 becomes 1700000000000.
                file.FILE_LAST_MODIFIED = cursor.getLong(3) * 1000;
                file.FILE_PATH = "/storage/" + (cursor.isNull(4) ? "" : cursor.getString(4));
                data.add(file);
                files.add(file.FILE_URI);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(cursor);
        }
        return files;
    }

    private static void walk(File folder, String[] extensions, int depth, int level, ArrayList<String> files, ScanStorage scan) {
        File[] children = folder.listFiles();
        // listFiles gives null for an unreadable folder, which is skipped; cancellation is checked
        // once per folder.
        if (children == null || (scan != null && scan.isCancelled())) return;
        // publishProgress delivers the folder path to onProgressUpdate on the main thread, which
        // shows it in the path view.
        if (scan != null) scan.progress(folder.getAbsolutePath());
        // Sorting gives a stable alphabetical order within each folder, with files and subfolders
        // interleaved by name.
        Arrays.sort(children);
        for (File child : children) {
            if (child.isHidden()) continue;
            if (child.isDirectory()) {
                if (depth == 0 || level < depth) walk(child, extensions, depth, level + 1, files, scan);
            } else if (hasExtension(child.getName(), extensions)) {
                files.add(child.getAbsolutePath());
            }
        }
    }

    private static boolean hasExtension(String name, String[] extensions) {
        for (String extension : extensions) {
            // Extensions are given without a dot and the name is lowercased, so "TAKE.WAV" matches
            // "wav".
            if (name.toLowerCase(Locale.getDefault()).endsWith("." + extension)) return true;
        }
        return false;
    }

    /**
     * The background scan; cancel(true) stops it. Subclasses hand the sorted result on.
     */
    public static class ScanStorage extends AsyncTask<String, String, ArrayList<String>> {
        final ProgressBar loading;
        final TextView path;
        final TextView no_media;
        final String[] extensions;
        final Sorter.Sort sort;
        final Sorter.Order order;
        final int depth;
        /**
         * find fills this on the background thread, and onPostExecute passes it to keep
         * afterwards.
         */
        final ArrayList<MyFile> data = new ArrayList<>();

        ScanStorage(ProgressBar loading, TextView path, TextView no_media, String[] extensions, Sorter.Sort sort, Sorter.Order order, int depth) {
            this.loading = loading;
            this.path = path;
            this.no_media = no_media;
            this.extensions = extensions;
            this.sort = sort;
            this.order = order;
            this.depth = depth;
        }

        void progress(String folder) {
            // publishProgress is protected in AsyncTask; this wrapper lets the static walk call
            // it.
            publishProgress(folder);
        }

        /**
         * Does nothing by default; subclasses override it to use the result.
         */
        protected void onScanned(ArrayList<String> files) {
        }

        @Override
        protected void onPreExecute() {
            loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            // The ProgressBar's context serves for both the content resolver and the sorters.
            Context context = loading.getContext();
            ArrayList<String> files = find(context, extensions, depth, data, this);
            if (DeviceInfo.isLegacyDevice()) {
                // NAME and SIZE are matched explicitly; any other value, null included, sorts by
                // last-modified time.
                if (sort == Sorter.Sort.NAME) return Sorter.sortFilesByNameLegacy(files, order);
                if (sort == Sorter.Sort.SIZE) return Sorter.sortFilesBySizeLegacy(files, order);
                return Sorter.sortFilesByLastModifiedLegacy(files, order);
            }
            if (sort == Sorter.Sort.NAME) return Sorter.sortByName(context, files, order);
            if (sort == Sorter.Sort.SIZE) return Sorter.sortBySize(context, files, order);
            return Sorter.sortByLastModified(context, files, order);
        }

        @Override
        protected void onProgressUpdate(String... folders) {
            path.setText(folders[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<String> files) {
            // AsyncTask skips onPostExecute after cancel, so a cancelled scan never reaches keep
            // and the cache is left as it was.
            loading.setVisibility(View.GONE);
            // The no-media label shows only when the scan found nothing.
            no_media.setVisibility(files.isEmpty() ? View.VISIBLE : View.GONE);
            keep(loading.getContext(), files, data);
            onScanned(files);
        }

        @Override
        protected void onCancelled() {
            // Only the spinner is hidden; neither no_media nor FileList changes.
            loading.setVisibility(View.GONE);
        }
    }
}
