package grant.wav.to.mp3.utility;

import android.app.Activity;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import java.util.ArrayList;

/**
 * The languages the app has texts for, in the order of R.array.languages.
 */
public class Language {
    public static class Data {
        public final String LOCALE;

        Data(String locale) {
            LOCALE = locale;
        }
    }

    public static ArrayList<Data> getLanguages() {
        ArrayList<Data> languages = new ArrayList<>();
        languages.add(new Data("en"));
        languages.add(new Data("es"));
        return languages;
    }

    /**
     * Sets the app's language; AndroidX keeps it and recreates the running screens in it.
     */
    public static void changeLanguage(Activity activity, String locale) {
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(locale));
    }
}
