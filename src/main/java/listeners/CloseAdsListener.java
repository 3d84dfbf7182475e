package listeners;

import android.app.Activity;
import android.view.View;

/**
 * The close button of an ad: it closes the ad screen.
 */
public class CloseAdsListener implements View.OnClickListener {

    private final Activity activity;

    public CloseAdsListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.finish();
    }
}
