package grant.wav.to.mp3.revenue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import admob.AdMob;
import billing.Billing;
import grant.custom.ads.FullScreenAdsActivity;
import grant.wav.to.mp3.R;
import grant.wav.to.mp3.utility.DialogUtility;

/**
 * Ads of a screen: a banner in its ad layout and the house interstitial, both only while the
 * "remove ads" product is not bought.
 */
public class Revenue {
    public static final String REMOVE_ADS = "remove_ads";
    private final Activity activity;
    private final LinearLayout ad_layout;
    private LinearLayout ad_space = null;
    private AdMob.Banner banner = null;

    public Revenue(Activity activity, LinearLayout ad_layout) {
        this.activity = activity;
        this.ad_layout = ad_layout;
    }

    public static boolean showAds(Context context) {
        return !Billing.isPurchased(context, REMOVE_ADS);
    }

    public void setAdSpace(LinearLayout ad_space) {
        this.ad_space = ad_space;
    }

    public void initializeAdMobSDK(boolean initialize) {
        if (initialize) AdMob.initialize(activity);
    }

    /** Shows the banner while ads are on, hides the ad views otherwise. */
    public void initialize() {
        if (showAds(activity)) {
            if (banner == null) {
                banner = new AdMob.Banner(activity);
                // a banner has a fixed height; a plain view would take all the room the list needs
                ad_layout.addView(banner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        Math.round(50 * activity.getResources().getDisplayMetrics().density)));
            }
        } else {
            hideAds();
        }
    }

    private void hideAds() {
        if (banner != null) {
            banner.destroy();
            ad_layout.removeView(banner);
            banner = null;
        }
        ad_layout.setVisibility(View.GONE);
        ad_space.setVisibility(View.GONE);
    }

    public void manageMenuList(Menu menu) {
        if (!showAds(activity)) menu.findItem(R.id.remove_ads).setVisible(false);
    }

    /** Starts the purchase of the ad-free version; an unpaid answer is told to the user. */
    public void removeAds() {
        Billing.purchase(activity, REMOVE_ADS, new Billing.PurchaseListener() {
            @Override
            public void onPurchaseResult(boolean purchased) {
                if (purchased) {
                    hideAds();
                    activity.invalidateOptionsMenu();
                } else {
                    DialogUtility.showDialog(activity, activity.getString(R.string.prompt_purchase_not_completed));
                }
            }
        });
    }

    /** Shows the house interstitial while ads are on. */
    public void onShowInterstitial() {
        if (showAds(activity)) activity.startActivity(new Intent(activity, FullScreenAdsActivity.class));
    }

    public void onStart() {
    }

    public void onPause() {
        if (banner != null) banner.pause();
    }

    public void onResume() {
        if (banner != null) banner.resume();
    }

    public void onStop() {
    }

    public void onDestroy() {
        if (banner != null) banner.destroy();
    }
}
