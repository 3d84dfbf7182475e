/*
 * Runs the background scan from FileFinder for the folders tab. The task shows progress, then
 * stores the sorted result and groups it by folder through FileFinder.keep. It then calls
 * DirectoryFragment.loadDirectories, so the fragment reads the grouped data once it is ready.
 * scanStorage returns the running task so that the caller can cancel it.
 */
package grant.wav.to.mp3.file;

import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import grant.wav.to.mp3.fragment.DirectoryFragment;
import grant.wav.to.mp3.utility.Sorter;

import java.util.ArrayList;

/**
 * FileFinder's scan for the folders tab: hands the grouped result to DirectoryFragment.
 */
public class DirectoryFinder {

    /**
     * Only the final hand-off changes; finding, sorting, progress and caching come from the parent
     * task.
     */
    public static class ScanStorage extends FileFinder.ScanStorage {
        private final DirectoryFragment fragment;

        ScanStorage(DirectoryFragment fragment, ProgressBar loading, TextView path, TextView no_media, String[] extensions,
                    Sorter.Sort sort, Sorter.Order order, int depth) {
            super(loading, path, no_media, extensions, sort, order, depth);
            this.fragment = fragment;
        }

        @Override
        protected void onScanned(ArrayList<String> files) {
            // By now onPostExecute has already refreshed FileList and its directory groups, so the
            // fragment loads current data.
            fragment.loadDirectories();
        }
    }

    public static ScanStorage scanStorage(DirectoryFragment fragment, RecyclerView rv, ProgressBar loading, TextView path, TextView no_media,
                                          String[] extensions, Sorter.Sort sort, Sorter.Order order, int depth) {
        ScanStorage scan = new ScanStorage(fragment, loading, path, no_media, extensions, sort, order, depth);
        // The thread pool lets this scan run alongside other AsyncTasks instead of queuing on the
        // default serial executor.
        scan.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return scan;
    }
}
