package grant.wav.to.mp3.utility;

import grant.wav.to.mp3.MainActivity;

/**
 * Delete helper built by MainActivity; the output list deletes its files itself.
 */
public class DeleteUtility {
    public DeleteUtility(MainActivity activity) {
    }

    public void setHomeActivity(MainActivity activity) {
    }
}
