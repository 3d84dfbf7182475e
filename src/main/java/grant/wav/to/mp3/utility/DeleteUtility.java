package grant.wav.to.mp3.utility;

import grant.wav.to.mp3.MainActivity;

/**
 * Delete helper built by MainActivity; the output list deletes its files itself.
 */
public class DeleteUtility {
    MainActivity activity;

    public DeleteUtility(MainActivity activity) {
        this.activity = activity;
    }

    public void setHomeActivity(MainActivity activity) {
        this.activity = activity;
    }
}
