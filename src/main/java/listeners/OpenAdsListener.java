/*
 * Click handler that starts an ACTION_VIEW intent for the url held by the given ad item and lets
 * the system choose the app that opens it.
 */
package listeners;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import adsmodel.AdsItem;

/**
 * The open button of an ad: views the item's url.
 */
public class OpenAdsListener implements View.OnClickListener {

    private final Activity activity;
    private final AdsItem item;

    public OpenAdsListener(Activity activity, AdsItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.url)));
    }
}
