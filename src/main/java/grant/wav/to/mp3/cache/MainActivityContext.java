package grant.wav.to.mp3.cache;

import grant.wav.to.mp3.MainActivity;

/**
 * Holds the running MainActivity, set in its onCreate, for the fragments, adapters and dialogs.
 */
public class MainActivityContext {
    private static MainActivityContext instance = null;
    public MainActivity activity = null;

    public static synchronized MainActivityContext instance() {
        if (instance == null) instance = new MainActivityContext();
        return instance;
    }
}
