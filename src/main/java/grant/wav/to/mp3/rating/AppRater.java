/*
 * Keeps a launch count and first-launch time in its own private preferences file and, once both
 * minimums set through the chained setters are reached, shows a yes/no dialog. The setters must
 * run before init, because init reads the thresholds at once; left at zero, both checks pass on
 * the first call. Either button stores the dont-show flag, so every later init returns at its
 * first check, and only the positive button goes on to open the store page through
 * MenuOptions.rateUs.
 */
package grant.wav.to.mp3.rating;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import grant.wav.to.mp3.R;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.MenuOptions;

/**
 * Asks the user to rate the app once it has been launched minLaunches times and minDays days
 * have passed since the first launch. An answer is remembered and the prompt does not return.
 */
public class AppRater {
    /**
     * Name of the private preferences file that holds this class's state; the three keys below are
     * used only inside it.
     */
    static final String PREFERENCES = "apprater";
    static final String LAUNCHES = "launch_count";
    static final String FIRST_LAUNCH = "date_firstlaunch";
    static final String DONT_SHOW = "dontshowagain";
    private final Activity activity;
    /**
     * Both thresholds start at zero, which passes both checks, until the setters raise them.
     */
    private int min_days = 0;
    private int min_launches = 0;
    private String app_title = "";

    public AppRater(Activity activity) {
        this.activity = activity;
    }

    public AppRater setMinDays(int days) {
        min_days = days;
        return this;
    }

    public AppRater setMinLaunches(int launches) {
        min_launches = launches;
        return this;
    }

    public AppRater setAppTitle(String title) {
        app_title = title;
        return this;
    }

    /** Counts this launch and shows the prompt when both minimums are met. */
    public AppRater init() {
        final SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // Once the user has answered, nothing more is counted or shown.
        if (preferences.getBoolean(DONT_SHOW, false)) return this;
        long launches = preferences.getLong(LAUNCHES, 0) + 1;
        // A stored value of zero means no first launch was recorded yet, so the current time
        // becomes the first launch and is kept from then on.
        long first_launch = preferences.getLong(FIRST_LAUNCH, 0);
        if (first_launch == 0) first_launch = System.currentTimeMillis();
        // Saved before the threshold checks, so every launch is counted even when no prompt
        // follows.
        preferences.edit().putLong(LAUNCHES, launches).putLong(FIRST_LAUNCH, first_launch).apply();
        // Days become milliseconds through a long factor, so large day counts do not overflow int;
        // with min_days 3 and a first launch at t, the prompt waits until t + 259,200,000 ms.
        if (launches < min_launches || System.currentTimeMillis() < first_launch + min_days * 24L * 60 * 60 * 1000) return this;
        // A finishing or destroyed activity cannot host a dialog, so the prompt is skipped; this
        // launch is already counted, so the prompt comes back at the next init.
        if (DeviceInfo.isActivityDestroyed(activity)) return this;
        new AlertDialog.Builder(activity).setTitle(activity.getString(R.string.rate_title, app_title))
                .setMessage(activity.getString(R.string.rate_message, app_title))
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is stored before the store is opened, so the prompt stays away
                        // whatever rateUs does.
                        preferences.edit().putBoolean(DONT_SHOW, true).apply();
                        MenuOptions.rateUs(activity);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining is remembered the same way as accepting, so the prompt does
                        // not return.
                        preferences.edit().putBoolean(DONT_SHOW, true).apply();
                        dialog.dismiss();
                    }
                }).create().show();
        return this;
    }
}
