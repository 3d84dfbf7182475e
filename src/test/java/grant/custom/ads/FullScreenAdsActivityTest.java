/*
 * Robolectric tests of the house interstitial: whether leaving the player starts it, how its
 * countdown, buttons and colours behave, and that it closes when the ad list cannot be read. The
 * OneAd shadow replaces AdsLoader.load, calls the real loader through the Loader reflector and
 * keeps only the ad named in the static OneAd.name, so the activity's random pick has exactly one
 * choice. The show helper sets that name before building the activity, and the After method
 * empties Billing's static purchases set so that a test that pays does not turn ads off for the
 * tests after it.
 */
package grant.custom.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.view.View;

import adsmodel.AdsItem;
import billing.Billing;
import common.AdsLoader;
import grant.wav.to.mp3.MediaPlayerActivity;
import grant.wav.to.mp3.revenue.Revenue;
import phone.PhoneDocumentsProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FullScreenAdsActivityTest.OneAd.class)
public class FullScreenAdsActivityTest {

    // The two ads of assets/ads/ads.json, by name.
    private static final String DARK_AD = "Audio Tools";  // #1a237e, counts down 5 s
    private static final String PLAIN_AD = "Ringtones";   // no colour, closable

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void unpay() {
        // Reads the private static set by reflection; clearing it undoes the purchase that
        // leavingThePlayerPaidShowsNoAd adds.
        ReflectionHelpers.<HashSet<String>>getStaticField(Billing.class, "purchases").clear();
    }

    /** Opens a WAV in the player, leaves by the home button and returns what that started. */
    private Intent leavePlayer() throws Exception {
        // Registers the documents provider so the player can resolve the document URI built below.
        Robolectric.setupContentProvider(PhoneDocumentsProvider.class, PhoneDocumentsProvider.AUTHORITY);
        File wav = new File(Environment.getExternalStorageDirectory(), "Music/a.wav");
        wav.getParentFile().mkdirs();
        // Creates the file empty under the emulated external storage so that documentUri has a
        // real file to point at.
        wav.createNewFile();
        Intent intent = new Intent(context, MediaPlayerActivity.class)
                .putExtra(MediaPlayerActivity.PATH, PhoneDocumentsProvider.documentUri(wav).toString())
                .putExtra(MediaPlayerActivity.MEDIA_TYPE, "AUDIO");
        // setup drives the activity through create, start and resume, as if it were on screen.
        MediaPlayerActivity player = Robolectric.buildActivity(MediaPlayerActivity.class, intent).setup().get();
        // Clicks the toolbar's up button; the next line checks that the player finishes on it.
        shadowOf(player).clickMenuItem(android.R.id.home);
        assertTrue(player.isFinishing());
        // Returns whatever the player started when it left, or null if it started nothing.
        return shadowOf(player).getNextStartedActivity();
    }

    /** Shows the interstitial with the named ad as the only one its random pick can take. */
    private FullScreenAdsActivity show(Intent intent, String name) {
        // Static, so the name stays in force for later builds in the same test until it is set
        // again.
        OneAd.name = name;
        return Robolectric.buildActivity(FullScreenAdsActivity.class, intent).setup().get();
    }

    /** Keeps, of the ads the real AdsLoader reads from assets, the named one. */
    @Implements(value = AdsLoader.class, isInAndroidSdk = false)
    public static class OneAd {
        static String name;
        @RealObject AdsLoader real;

        @Implementation
        protected ArrayList<AdsItem> load(Context context) throws Exception {
            // A null name makes load throw, which lets the unreadable-list path be tested.
            if (name == null) throw new IOException("unreadable ad list");
            // Calls the real load directly, past this shadow, so the call does not come back here
            // and recurse.
            ArrayList<AdsItem> ads = reflector(Loader.class, real).load(context);
            // Exact name match; a name that matches no ad leaves an empty list.
            ads.removeIf(ad -> !ad.name.equals(name));
            return ads;
        }
    }

    @ForType(AdsLoader.class)
    interface Loader {
        @Direct
        ArrayList<AdsItem> load(Context context) throws Exception;
    }

    @Test
    public void leavingThePlayerUnpaidShowsTheAdUntilItsCountdownEnds() throws Exception {
        Intent started = leavePlayer();
        // Unpaid, leaving the player starts the interstitial.
        assertEquals(FullScreenAdsActivity.class.getName(), started.getComponent().getClassName());

        FullScreenAdsActivity ad = show(started, DARK_AD);
        assertEquals("Cut, join and record your sounds.", ad.adsDescription.getText().toString());
        assertEquals("Open", ad.buttonOpenAdsText.getText().toString());
        // The countdown starts at 5, and the close button stays hidden while it runs.
        assertEquals("5", ad.timeLeftText.getText().toString());
        assertEquals(View.GONE, ad.cancelAds.getVisibility());

        ad.onBackPressed();
        // Back is ignored while the countdown runs.
        assertFalse(ad.isFinishing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After 2 of the 5 seconds the counter reads 3, so it ticks once per second on the main
        // looper.
        assertEquals("3", ad.timeLeftText.getText().toString());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(View.GONE, ad.timeLeftText.getVisibility());
        // Three more seconds end the countdown: the counter hides and the close button appears.
        assertEquals(View.VISIBLE, ad.cancelAds.getVisibility());

        ad.buttonOpenAds.performClick();
        Intent opened = shadowOf(ad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Open starts a view of this ad's url.
        assertEquals("market://search?q=audio%20tools", opened.getDataString());

        ad.cancelAds.performClick();
        // After the countdown the close button finishes the screen.
        assertTrue(ad.isFinishing());
    }

    @Test
    public void leavingThePlayerPaidShowsNoAd() throws Exception {
        // Marks remove-ads as bought, so Revenue.showAds returns false.
        ReflectionHelpers.<HashSet<String>>getStaticField(Billing.class, "purchases").add(Revenue.REMOVE_ADS);
        // With ads off, the player starts nothing when it leaves.
        assertNull(leavePlayer());
    }

    @Test
    public void backgroundColourDecidesTextColours() {
        Intent intent = new Intent(context, FullScreenAdsActivity.class);
        FullScreenAdsActivity dark = show(intent, DARK_AD);
        // The dark ad's colour string becomes the background of the root layout.
        assertEquals(Color.parseColor("#1a237e"), ((ColorDrawable) dark.parentLayout.getBackground()).getColor());
        // On that dark background all three texts turn white.
        assertEquals(Color.WHITE, dark.adsName.getCurrentTextColor());
        assertEquals(Color.WHITE, dark.adsDescription.getCurrentTextColor());
        assertEquals(Color.WHITE, dark.buttonOpenAdsText.getCurrentTextColor());

        // The same intent is reused; only OneAd.name changes, so this build picks the plain ad.
        FullScreenAdsActivity plain = show(intent, PLAIN_AD);
        // activity_interstitial_ads.xml's own background
        assertEquals(Color.parseColor("#f5f5f5"), ((ColorDrawable) plain.parentLayout.getBackground()).getColor());
        // A closable ad needs no countdown: back closes it at once.
        assertEquals(View.VISIBLE, plain.cancelAds.getVisibility());
        plain.onBackPressed();
        // With no countdown, a single back press finishes the screen.
        assertTrue(plain.isFinishing());
    }

    @Test
    public void anUnreadableAdListLeavesTheScreen() {
        // A null name makes load throw, and the activity finishes at once instead of showing an
        // ad.
        assertTrue(show(new Intent(context, FullScreenAdsActivity.class), null).isFinishing());
    }
}
