package adstimer;

import android.widget.TextView;

import common.TimeoutListener;

/**
 * A countdown: its timer (made with the same length) shows the seconds left in view and calls the
 * listener at the end.
 */
public class AdsCountDown {

    public final TimeoutListener listener;
    public TextView view = null;
    public AdsCountDownTimer countDownTimer = null;

    public AdsCountDown(long milliseconds, TimeoutListener listener) {
        this.listener = listener;
    }
}
