package adstimer;

import android.os.CountDownTimer;

/**
 * Ticks once a second, writing the whole seconds left into the countdown's view; at the end it
 * calls the countdown's TimeoutListener.
 */
public class AdsCountDownTimer extends CountDownTimer {

    private final AdsCountDown countDown;

    public AdsCountDownTimer(AdsCountDown countDown, long milliseconds) {
        super(milliseconds, 1000);
        this.countDown = countDown;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Rounded up, so a 5 s countdown shows 5, 4, 3, 2, 1.
        countDown.view.setText(String.valueOf((millisUntilFinished + 999) / 1000));
    }

    @Override
    public void onFinish() {
        countDown.listener.onTimeout();
    }
}
