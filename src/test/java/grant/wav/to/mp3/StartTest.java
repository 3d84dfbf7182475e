/*
 * Launches MainActivity under Robolectric and checks the first screen from top to pager: the
 * toolbar is visible and titled with the app name, the tab strip holds one text per entry of the
 * tab names in order, and clicking the third tab moves the pager to page 2, where the
 * OutputFragment's list is shown.
 */
package grant.wav.to.mp3;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import grant.wav.to.mp3.fragment.OutputFragment;

import static org.junit.Assert.*;

/** The start: MainActivity as a launch builds it, its toolbar and the three tabs of R.array.tab_names. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends FilesTestBase {

    @Test
    public void launchShowsToolbarAndTabsAndTheOutputTab() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(View.VISIBLE, toolbar.getVisibility());
        assertEquals(activity.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
        String[] names = activity.getResources().getStringArray(R.array.tab_names);
        // Pinning the count to 3 keeps the loop below inside both the names array and the strip.
        assertEquals(3, names.length);
        // The tab view's first child is taken as the strip, with one TextView per tab; a tab view
        // built another way fails this cast or the one in the loop.
        ViewGroup strip = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tab)).getChildAt(0);
        assertEquals(3, strip.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) strip.getChildAt(i)).getText().toString());
        }
        strip.getChildAt(2).performClick();
        idle();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
        // findFirst().get() throws when no OutputFragment is attached, so the test also fails if
        // the pager never created that page.
        Fragment output = activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof OutputFragment).findFirst().get();
        assertTrue(output.getView().findViewById(R.id.rv).isShown());
    }
}
