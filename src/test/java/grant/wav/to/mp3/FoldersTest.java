/*
 * Runs the Files tab's DirectoryFragment through a full session on both the content-URI and the
 * path branch. foldersTab writes WAV files with fixed dates and sizes into two folders, scans
 * them, and checks the counts, folder selection, opening a folder, play and option actions,
 * search, the sort dialog and refresh, all through the shared FileList. A second test attaches
 * WavListFragment on its own and checks that it lists FileList's files with or without a blank
 * search. sort and names turn each dialog choice into the list of visible file names.
 */
package grant.wav.to.mp3;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import grant.wav.to.mp3.adapter.WavListAdapter;
import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.fragment.DirectoryFragment;
import grant.wav.to.mp3.fragment.WavListFragment;
import grant.wav.to.mp3.utility.DeviceInfo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FoldersTest extends FilesTestBase {

    @Test
    public void foldersTabWithContentUris() throws Exception {
        // Runs at the default SDK level set by the base class.
        foldersTab();
    }

    @Test
    public void foldersTabWithPaths() throws Exception {
        // The same session after legacy() lowers SDK_INT.
        legacy();
        foldersTab();
    }

    private void foldersTab() throws Exception {
        File music = new File(storage, "Music"), rec = new File(storage, "Rec");
        // Fixed dates give beta as the newest and alpha in between, and the lengths give beta 4844
        // bytes against alpha's 1644, so date and size sorts have known orders.
        wav(music, "beta.wav", 300).setLastModified(3_000_000L);
        wav(music, "alpha.wav", 100).setLastModified(2_000_000L);
        wav(rec, "gamma.wav", 200).setLastModified(1_000_000L);
        // A non-WAV file in Music is left out, so Music counts two items.
        new File(music, "notes.txt").createNewFile();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        DirectoryFragment fragment = null;
        for (Object f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DirectoryFragment) fragment = (DirectoryFragment) f;
        }
        RecyclerView rv = fragment.getView().findViewById(R.id.rv);

        // the scan lists "all files" first, then both folders with their counts
        assertEquals("All files", text(row(rv, 0), R.id.directory_name));
        // "All files" sums both folders: 2 in Music plus 1 in Rec.
        assertEquals("3 items", text(row(rv, 0), R.id.directory_image_count));
        assertEquals("Music", text(row(rv, 1), R.id.directory_name));
        assertEquals("2 items", text(row(rv, 1), R.id.directory_image_count));
        assertEquals("Rec", text(row(rv, 2), R.id.directory_name));
        assertEquals("1 items", text(row(rv, 2), R.id.directory_image_count));
        // Entries are plain paths starting with "/" exactly when the device counts as legacy;
        // otherwise they are URIs.
        assertEquals(DeviceInfo.isLegacyDevice(), FileList.instance().file_list.get(0).startsWith("/"));

        // the folder checkbox selects all of its files
        ((CheckBox) row(rv, 1).findViewById(R.id.is_checked)).setChecked(true);
        // The selection equals Music's list in directory_data, in the same order.
        assertEquals(FileList.instance().directory_data.get("Music"), FileList.instance().selected_files);
        assertEquals("2 files selected", activity.getSupportActionBar().getTitle().toString());
        // Cancel empties the selection again so the later steps start with none.
        shadowOf(activity).clickMenuItem(R.id.action_cancel);
        assertTrue(FileList.instance().selected_files.isEmpty());

        // opening a folder lists its files (the scan sorted them by date, oldest first)
        tap(row(rv, 1).findViewById(R.id.cv));
        // The scan kept date order, so alpha (2,000,000 ms) lists before beta (3,000,000 ms).
        assertEquals(names("alpha.wav", "beta.wav"), names(rv));
        // The fragment's header shows the open folder's name.
        assertEquals("Music", ((android.widget.TextView) fragment.getView().findViewById(R.id.directory_name)).getText().toString());

        // a row plays its file, and its options (convert / cut / join) hand the file on
        String alpha = FileList.instance().directory_data.get("Music").get(0);
        // The row's image starts MediaPlayerActivity with the file's entry as the PATH extra.
        tap(row(rv, 0).findViewById(R.id.file_image));
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(alpha, play.getStringExtra(MediaPlayerActivity.PATH));
        tap(row(rv, 0).findViewById(R.id.cv));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals(CutterActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(names(alpha), FileList.instance().selected_files);
        // Clears the selection the cut step made so search and sort start with none.
        FileList.instance().selected_files.clear();

        // search narrows by name; an empty query brings the folder back
        activity.invalidateOptionsMenu();
        idle();
        // "BET" matches "beta.wav" despite the case difference.
        activity.searchView.setQuery("BET", true);
        idle();
        assertEquals(names("beta.wav"), names(rv));
        // An empty query restores both files before the sort checks.
        activity.searchView.setQuery("", true);
        idle();

        // sort by name, date and size, both orders
        assertEquals(names("alpha.wav", "beta.wav"), sort(activity, rv, R.id.name, R.id.ascend));
        assertEquals(names("beta.wav", "alpha.wav"), sort(activity, rv, R.id.name, R.id.descend));
        assertEquals(names("beta.wav", "alpha.wav"), sort(activity, rv, R.id.date, R.id.descend));
        assertEquals(names("alpha.wav", "beta.wav"), sort(activity, rv, R.id.date, R.id.ascend));
        assertEquals(names("alpha.wav", "beta.wav"), sort(activity, rv, R.id.size, R.id.ascend));
        assertEquals(names("beta.wav", "alpha.wav"), sort(activity, rv, R.id.size, R.id.descend));

        // refresh scans again and finds a new file
        wav(rec, "delta.wav", 100);
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        idle();
        assertEquals("4 items", text(row(rv, 0), R.id.directory_image_count));
        assertEquals("2 items", text(row(rv, 2), R.id.directory_image_count));
    }

    @Test
    public void theWavListShowsTheKeptFilesAndABlankSearchBringsThemBack() throws Exception {
        wav(new File(storage, "Music"), "a.wav", 100);
        wav(new File(storage, "Music"), "b.wav", 100);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        WavListFragment wavList = new WavListFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, wavList).commitNow();
        // The first pass checks the list as loaded; the second searches for a single space and
        // expects the same full list back with the loading view hidden.
        for (String query : new String[]{null, " "}) {
            if (query != null) wavList.search(query);
            idle();
            RecyclerView rv = wavList.getView().findViewById(R.id.rv);
            assertEquals(FileList.instance().file_list, ((WavListAdapter) rv.getAdapter()).getFiles());
            assertEquals(View.GONE, wavList.getView().findViewById(R.id.loading).getVisibility());
        }
    }

    /**
     * Opens the filter dialog, clicks the chosen sort key and order views, confirms with the
     * positive button, and returns the file names now shown.
     */
    private List<String> sort(MainActivity activity, RecyclerView rv, int sort, int order) {
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(sort).performClick();
        dialog.findViewById(order).performClick();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return names(rv);
    }

    private static List<String> names(String... names) {
        return java.util.Arrays.asList(names);
    }

    private List<String> names(RecyclerView rv) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getAdapter().getItemCount(); i++) {
            View row = row(rv, i);
            // Only rows whose card is visible count, so rows that hide it are left out of the
            // names.
            if (row.findViewById(R.id.cv).getVisibility() == View.VISIBLE) names.add(text(row, R.id.file_name));
        }
        return names;
    }
}
