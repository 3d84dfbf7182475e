/*
 * Shows one full-screen ad picked at random from the list AdsLoader returns, fills the name,
 * description, button and image views from it, and tints text and icons to contrast with the
 * item's background colour. A closable item shows the close icon and allows Back at once.
 * Otherwise the time-left label is shown and an AdsCountDown, driven by an AdsCountDownTimer and
 * ending in a TimeoutListener, runs for the item's countdown seconds. onDestroy cancels that timer
 * so it cannot fire after the screen is gone.
 */
package grant.custom.ads;

import adsmodel.AdsItem;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.ColorUtils;

import adstimer.AdsCountDown;
import adstimer.AdsCountDownTimer;

import com.bumptech.glide.Glide;

import common.AdsLoader;
import common.TimeoutListener;

import listeners.CloseAdsListener;
import listeners.OpenAdsListener;

import utils.AppUtils;

import grant.wav.to.mp3.R;

import java.util.ArrayList;
import java.util.Random;

/**
 * Full-screen ad screen showing one randomly picked item from AdsLoader. If loading fails or
 * yields nothing, the screen closes at once.
 */
public class FullScreenAdsActivity extends AppCompatActivity {

    public static final int ZERO = 0;
    /**
     * Created only for non-closable items and null otherwise, which onDestroy checks before
     * cancelling.
     */
    public AdsCountDown countDown = null;
    public ArrayList<AdsItem> ads = new ArrayList<>();
    /**
     * Self-reference set in onCreate and passed as the context to the loader, the listeners and
     * the countdown.
     */
    public FullScreenAdsActivity activity = null;
    public TextView timeLeftText = null;
    public TextView adsDescription = null;
    public TextView adsName = null;
    public ImageView cancelAds = null;
    public ImageView adsImage = null;
    public RelativeLayout buttonOpenAds = null;
    public TextView buttonOpenAdsText = null;
    public ImageView buttonOpenAdsIcon = null;
    public RelativeLayout parentLayout = null;
    /**
     * Gate for onBackPressed; it stays false unless the chosen item is closable, so Back cannot
     * dismiss a timed ad.
     */
    public boolean canClose = false;

    @Override
    public void onBackPressed() {
        // Back is ignored until canClose is true. Only the chosen item's closable flag sets it;
        // with no item the screen has already closed itself.
        if (canClose) {
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.activity_interstitial_ads);

        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

        activity = FullScreenAdsActivity.this;

        timeLeftText = findViewById(R.id.time_left);
        adsDescription = findViewById(R.id.ads_description);
        adsName = findViewById(R.id.ads_name);
        cancelAds = findViewById(R.id.cancel_ads);
        adsImage = findViewById(R.id.ads_image);
        buttonOpenAds = findViewById(R.id.button_open_ads);
        buttonOpenAdsText = findViewById(R.id.button_open_ads_text);
        buttonOpenAdsIcon = findViewById(R.id.button_open_ads_icon);
        parentLayout = findViewById(R.id.parent_layout);

        // A failing load is only logged and leaves ads as the empty list from its initializer, so
        // the selection finds nothing and the screen finishes; a null result falls into the same
        // check.
        try {
            ads = new AdsLoader().load(activity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        AdsItem currentItem = null;
        if (ads != null && ads.size() >= 1) {
            int index = 0;
            int max = ads.size();
            Random r = new Random();
            // nextInt(max) returns 0 to max-1, so with three items the index is 0, 1 or 2, each
            // equally likely.
            index = r.nextInt(max);
            if (index < ads.size()) {
                currentItem = ads.get(index);
            }
        }

        if (currentItem != null) {

            adsDescription.setText(currentItem.description);
            buttonOpenAdsText.setText(currentItem.buttonText);
            adsName.setText(currentItem.name);
            String adsImageName = currentItem.imageName;

            // With an empty image name nothing is loaded and the image view keeps its layout size.
            if (!adsImageName.isEmpty()) {
                try {
                    Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE))
                            .getDefaultDisplay();
                    Point point = new Point();
                    display.getSize(point);
                    // The image is made square at the full display width, e.g. 1080 x 1080 px on a
                    // 1080 px wide screen; if this step throws, the image still loads at the
                    // layout's size.
                    int width = point.x;
                    adsImage.getLayoutParams().width = width;
                    adsImage.getLayoutParams().height = width;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                @SuppressWarnings("SpellCheckingInspection")
                String imageUrl = "file:///android_asset/ads/";
                // The file is read from the assets ads folder and scaled with fitCenter into the
                // view.
                Glide
                        .with(activity.getApplicationContext())
                        .load(imageUrl + adsImageName)
                        .fitCenter()
                        .into(adsImage);
            }

            // A result of -1 leaves the layout's own background and text colours untouched.
            int theColor = AppUtils.parseColor(currentItem.backgroundColor);
            if (theColor != -1) {
                // Luminance runs from 0 for black to 1 for white: pure red gives about 0.21 and
                // gets white content, pure yellow about 0.93 and gets black. The two icons are
                // tinted with MULTIPLY filters.
                parentLayout.setBackgroundColor(theColor);
                // Light content on dark backgrounds, dark content otherwise
                if (ColorUtils.calculateLuminance(theColor) < 0.4) {
                    buttonOpenAdsText.setTextColor(Color.WHITE);
                    adsDescription.setTextColor(Color.WHITE);
                    adsName.setTextColor(Color.WHITE);
                    timeLeftText.setTextColor(Color.WHITE);
                    cancelAds.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);
                    buttonOpenAdsIcon.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.MULTIPLY);
                } else {
                    buttonOpenAdsText.setTextColor(Color.BLACK);
                    adsDescription.setTextColor(Color.BLACK);
                    timeLeftText.setTextColor(Color.BLACK);
                    adsName.setTextColor(Color.BLACK);
                    cancelAds.setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);
                    buttonOpenAdsIcon.setColorFilter(Color.BLACK, android.graphics.PorterDuff.Mode.MULTIPLY);
                }
            }

            canClose = currentItem.closable;

            if (canClose) {
                cancelAds.setVisibility(View.VISIBLE);
                timeLeftText.setVisibility(View.GONE);
            } else {
                timeLeftText.setVisibility(View.VISIBLE);
                cancelAds.setVisibility(View.GONE);
            }

            // The close listener is attached whether or not the item is closable; for timed items
            // the icon starts hidden.
            cancelAds.setOnClickListener(new CloseAdsListener(activity));

            buttonOpenAds.setOnClickListener(new OpenAdsListener(activity, currentItem));

            if (!canClose) {
                // The seconds are widened to long before multiplying, e.g. 15 s gives 15000 ms.
                // The AdsCountDown is built first because its timer is constructed around it.
                final long ms = currentItem.countDownSeconds * 1000L;
                countDown = new AdsCountDown(ms, new TimeoutListener(activity));
                countDown.view = timeLeftText;
                countDown.countDownTimer = new AdsCountDownTimer(countDown, ms);
                countDown.countDownTimer.start();
            }

        } else {
            // Nothing to show: the user is not kept on an empty screen.
            finish();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both levels are null-checked because closable items never create a countdown.
        if (countDown != null) {
            if (countDown.countDownTimer != null) {
                countDown.countDownTimer.cancel();
            }
        }
    }

}
