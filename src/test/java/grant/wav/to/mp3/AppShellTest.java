/*
 * Drives MainActivity under Robolectric through its tabs, toolbar menu, file selection, menu
 * intents, purchase state and rating prompt, and checks what the user would see. The small helpers
 * build and settle the activity, click a tab in the strip, and read or trigger toolbar items, so
 * each test is written as a sequence of user actions. Each action is followed by idling the main
 * looper so posted work finishes before the asserts. The static purchase set in billing.Billing is
 * shared by all tests, so it is emptied after each one; the base class empties the FileList
 * singleton before each one.
 */
package grant.wav.to.mp3;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashSet;

import grant.wav.to.mp3.cache.FileList;
import grant.wav.to.mp3.cache.MainActivityContext;
import grant.wav.to.mp3.revenue.Revenue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppShellTest extends FilesTestBase {

    @After
    public void unpaid() {
        // The purchase set is static and outlives the test, so a purchase made in one test would
        // otherwise hide ads in the next.
        purchases().clear();
    }

    private static HashSet<String> purchases() {
        // Reads the private static field by name and returns the set object itself, so adding to
        // it counts as a purchase, as removeAdsAnswersUnpaidUnlessBought relies on.
        return ReflectionHelpers.getStaticField(billing.Billing.class, "purchases");
    }

    private MainActivity start() {
        // setup() takes the activity through create, start, resume and visible; the idle
        // afterwards runs work the screen posted while starting, such as the folder scan.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void tab(MainActivity activity, int i) {
        // The code treats the tab view's first child as the strip that holds one view per tab, so
        // child i is tab i: 0 is the first tab, 1 the Files tab and 2 the third.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab)).getChildAt(0);
        strip.getChildAt(i).performClick();
        idle();
    }

    private static boolean shown(MainActivity activity, int id) {
        // findItem returns null for an id the menu lacks, so this only works for items the toolbar
        // menu inflates.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    private static void menu(MainActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
        // Menu actions may post their effects, so the looper is drained before the caller asserts.
        idle();
    }

    private static String title(MainActivity activity) {
        return activity.getSupportActionBar().getTitle().toString();
    }

    /** Tab 1 over three WAV files in one folder. */
    private MainActivity filesTab() throws Exception {
        // Three 100 ms files in one folder, so that folder and the "All files" entry each count
        // three.
        File music = new File(storage, "Music");
        for (String name : new String[]{"a.wav", "b.wav", "c.wav"}) wav(music, name, 100);
        MainActivity activity = start();
        tab(activity, 1);
        return activity;
    }

    private static void openAllFiles(MainActivity activity) {
        // Row 0 of the Files tab is the "All files" entry, and tapping its card opens it; tap()
        // also waits 200 ms for the delayed handler.
        tap(row(list(activity), 0).findViewById(R.id.cv));
    }

    @Test
    public void tabsSetTrayAndToolbar() throws Exception {
        MainActivity activity = filesTab();
        // On the Files tab with no folder open, only refresh is offered; search and filter appear
        // once a folder's files are listed.
        assertTrue(shown(activity, R.id.action_refresh));
        assertFalse(shown(activity, R.id.action_search));
        assertFalse(shown(activity, R.id.action_filter));
        openAllFiles(activity);
        assertTrue(shown(activity, R.id.action_search));
        assertTrue(shown(activity, R.id.action_filter));
        ((CheckBox) row(list(activity), 0).findViewById(R.id.is_checked)).setChecked(true);
        View tray = activity.findViewById(R.id.menu_holder);
        assertEquals(View.VISIBLE, tray.getVisibility());

        tab(activity, 0);
        // Leaving the Files tab hides the tray and puts the app name back as the title, even
        // though the file stays checked.
        assertEquals(View.GONE, tray.getVisibility());
        assertEquals(activity.getString(R.string.app_name), title(activity));
        tab(activity, 2);
        // The third tab shows none of the three file actions.
        assertFalse(shown(activity, R.id.action_refresh));
        assertFalse(shown(activity, R.id.action_search));
        assertFalse(shown(activity, R.id.action_filter));
    }

    @Test
    public void selectionToolbarCountsSelectsAllAndCancels() throws Exception {
        MainActivity activity = filesTab();
        openAllFiles(activity);
        // The title before any selection is kept so the cancel step can check that it comes back.
        String title = title(activity);
        ((CheckBox) row(list(activity), 1).findViewById(R.id.is_checked)).setChecked(true);
        idle();
        // One of the three files is checked, so the title counts one; select-all is offered and
        // share is not.
        assertEquals("1 file selected", title(activity));
        assertTrue(shown(activity, R.id.action_select_all));
        assertFalse(shown(activity, R.id.action_share));

        menu(activity, R.id.action_select_all);
        // Select-all takes every file of the open folder: all three, and row 2's box is bound
        // checked.
        assertEquals(3, FileList.instance().selected_files.size());
        assertEquals("3 files selected", title(activity));
        assertTrue(((CheckBox) row(list(activity), 2).findViewById(R.id.is_checked)).isChecked());

        menu(activity, R.id.action_cancel);
        // Cancel empties the shared selection, restores the saved title and removes the cancel
        // item itself.
        assertTrue(FileList.instance().selected_files.isEmpty());
        assertEquals(title, title(activity));
        assertFalse(shown(activity, R.id.action_cancel));
    }

    @Test
    public void aRecreatedScreenStillRefreshesItsFolders() throws Exception {
        File music = new File(storage, "Music");
        wav(music, "a.wav", 100);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        // as after a rotation: the pager gets its tabs back from the saved state
        MainActivity activity = controller.recreate().get();
        idle();
        tab(activity, 1);
        // One WAV in Music gives "1 items"; after b.wav is written, refresh must reach the
        // restored fragment for the count to read "2 items".
        assertEquals("1 items", text(row(list(activity), 0), R.id.directory_image_count));
        wav(music, "b.wav", 100);
        menu(activity, R.id.action_refresh);
        assertEquals("2 items", text(row(list(activity), 0), R.id.directory_image_count));
    }

    private static Intent started(MainActivity activity, int id) {
        menu(activity, id);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Share and similar items may wrap their intent in a chooser; the inner intent is taken
        // from EXTRA_INTENT so the asserts see the real action and data.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    @Test
    public void toolbarItemsStartTheirIntents() {
        MainActivity activity = start();
        // The app's own store page, expected both as the shared text and as the rate-us target.
        String store = "http://play.google.com/store/apps/details?id=grant.wav.to.mp3";

        Intent share = started(activity, R.id.action_share);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(store, share.getStringExtra(Intent.EXTRA_TEXT));
        Intent rate = started(activity, R.id.action_rate_us);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals(store, rate.getDataString());
        assertEquals("http://play.google.com/store/search?q=grant.wav.to.mp3&c=apps", started(activity, R.id.action_more_apps).getDataString());
        assertEquals(activity.getString(R.string.privacy_policy_url), started(activity, R.id.action_privacy_policy).getDataString());
        Intent mail = started(activity, R.id.action_contact_us);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Up to Android 12L AppCompat applies the language and recreates the screen itself; Robolectric
        // does not model the system's per-app languages that do it from Android 13 on.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.S_V2);
        // Entry 1 of the language list gives the Spanish tab label "Archivos", and entry 0 brings
        // back "Files", so the loop switches there and back.
        for (int choice : new int[]{1, 0}) {
            menu(activity, R.id.action_language);
            AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
            // The dialog lists exactly one row per entry of the languages array.
            assertEquals(activity.getResources().getStringArray(R.array.languages).length, languages.getListView().getCount());
            shadowOf(languages.getListView()).performItemClick(choice);
            idle();
            // Choosing a language recreates the screen, so the old activity reference is stale;
            // the live one is read from MainActivityContext.
            activity = (MainActivity) MainActivityContext.instance().activity;
            ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab)).getChildAt(0);
            assertEquals(choice == 1 ? "Archivos" : "Files", ((TextView) strip.getChildAt(1)).getText().toString());
        }

        menu(activity, R.id.action_exit);
        // Exit finishes the current, recreated activity.
        assertTrue(activity.isFinishing());
    }

    private static String message(Dialog dialog) {
        // AlertDialog shows its message in the platform's android.R.id.message TextView.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void removeAdsAnswersUnpaidUnlessBought() {
        MainActivity activity = start();
        // With nothing bought, remove-ads answers with the purchase-not-completed message, ads
        // stay on and the item stays in the menu.
        menu(activity, R.id.remove_ads);
        assertEquals(activity.getString(R.string.prompt_purchase_not_completed), message(ShadowDialog.getLatestDialog()));
        assertTrue(Revenue.showAds(activity));
        // invalidateOptionsMenu rebuilds the menu so item visibility reflects the current purchase
        // state; idle runs the rebuild.
        activity.invalidateOptionsMenu();
        idle();
        assertTrue(shown(activity, R.id.remove_ads));

        // Putting REMOVE_ADS into the live purchase set counts as bought, which hides the item and
        // turns ads off.
        purchases().add(Revenue.REMOVE_ADS);
        activity.invalidateOptionsMenu();
        idle();
        assertFalse(shown(activity, R.id.remove_ads));
        assertFalse(Revenue.showAds(activity));
    }

    @Test
    public void ratingPromptsOnceAfterMinimums() {
        // Two launches on the same day are below the minimums, so no prompt is shown.
        start().showRating(); // first launch
        start().showRating(); // second launch, same day
        assertNull(ShadowDialog.getLatestDialog());

        MainActivity activity = start();
        activity.getSharedPreferences("apprater", 0).edit()
                .putLong("date_firstlaunch", System.currentTimeMillis() - 2 * 24 * 3600 * 1000L).commit();
        activity.showRating();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The positive button opens the app's store page.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("http://play.google.com/store/apps/details?id=grant.wav.to.mp3",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // Clears the record of the last dialog so the final null check sees only what the fourth
        // launch does; after a rating, no prompt follows.
        ShadowDialog.reset();
        start().showRating();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
