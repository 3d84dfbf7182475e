package grant.wav.to.mp3.cache;

/**
 * Process-wide flags shared between screens.
 */
public class Checks {
    private static Checks instance = null;
    // Set by a screen that queued requests; MainActivity.onResume then opens the output tab once.
    public boolean openConversions = false;

    public static synchronized Checks instance() {
        if (instance == null) instance = new Checks();
        return instance;
    }
}
