package grant.wav.to.mp3.utility;

import grant.wav.to.mp3.MainActivity;

/**
 * Rename helper built by MainActivity; the output list renames its files itself.
 */
public class RenameUtility {
    MainActivity activity;

    public RenameUtility(MainActivity activity) {
        this.activity = activity;
    }

    public void setHomeActivity(MainActivity activity) {
        this.activity = activity;
    }
}
