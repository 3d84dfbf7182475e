/*
 * Reads and writes int and string values in the private preferences file named after the package.
 * Writes use apply, so they reach memory at once and disk in the background, and reads return def
 * when the key is absent.
 */
package grant.wav.to.mp3.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values kept in the app's shared preferences (the file StorageManager uses too).
 */
public class PreferenceUtility {
    /**
     * Looked up on each call; the system caches one instance per file name, so repeated lookups
     * share it.
     */
    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static int getIntegerPreference(Context context, String key, int def) {
        return preferences(context).getInt(key, def);
    }

    public static void saveIntegerPreference(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }

    public static String getStringPreference(Context context, String key, String def) {
        return preferences(context).getString(key, def);
    }

    public static void saveStringPreference(Context context, String key, String value) {
        preferences(context).edit().putString(key, value).apply();
    }
}
