package com.devbrackets.android.exomedia.ui.widget.controls;

import android.app.Activity;
import android.view.View;

/**
 * The close button's listener of grant.custom.ads.FullScreenAdsActivity: it closes the ad. The
 * app's own code, not exomedia's (kept in src/main/java, not stubs/): that version's build placed
 * it under this package and name, which stay as the screen imports them. The int comes from that
 * build; it is kept as given and unused.
 */
public class a_2 implements View.OnClickListener {

    private final Activity activity;

    public a_2(Activity activity, int i) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
