package common;

import android.view.View;

import grant.custom.ads.FullScreenAdsActivity;

/**
 * Called by the countdown when it ends: the ad may close now, so the close button replaces the
 * time text.
 */
public class TimeoutListener {

    private final FullScreenAdsActivity activity;

    public TimeoutListener(FullScreenAdsActivity activity) {
        this.activity = activity;
    }

    public void onTimeout() {
        activity.canClose = true;
        activity.cancelAds.setVisibility(View.VISIBLE);
        activity.timeLeftText.setVisibility(View.GONE);
    }
}
