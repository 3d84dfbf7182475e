package grant.wav.to.mp3.utility;

import grant.wav.to.mp3.MainActivity;

/**
 * Rename helper built by MainActivity; the output list renames its files itself.
 */
public class RenameUtility {
    public RenameUtility(MainActivity activity) {
    }

    public void setHomeActivity(MainActivity activity) {
    }
}
