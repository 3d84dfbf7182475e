/*
 * Static helpers that each build one intent and start it at once: views of the store's app page or
 * app search, the privacy policy address from a string resource, a mail chooser, text and audio
 * share choosers, and the app's own MediaPlayerActivity. None of them keeps state, and none
 * catches a failure to start, so the caller's context must be able to start activities.
 */
package grant.wav.to.mp3.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import grant.wav.to.mp3.MediaPlayerActivity;
import grant.wav.to.mp3.R;

import java.io.File;

/**
 * The toolbar menu's actions and the shared play / share actions of the file lists.
 */
public class MenuOptions {
    /**
     * Base of the store addresses below, which append a path and the package name.
     */
    static final String STORE = "http://play.google.com/store/";

    /**
     * The url string is viewed as given, and the system chooses which app handles it.
     */
    private static void open(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static void shareApp(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        // The shared text points to the store page of this install's own package.
        intent.putExtra(Intent.EXTRA_TEXT, STORE + "apps/details?id=" + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    public static void rateUs(Context context) {
        open(context, STORE + "apps/details?id=" + context.getPackageName());
    }

    public static void moreApps(Context context) {
        // Searches the store for the package name, limited to apps.
        open(context, STORE + "search?q=" + context.getPackageName() + "&c=apps");
    }

    public static void showPrivacyPolicy(Context context) {
        open(context, context.getString(R.string.privacy_policy_url));
    }

    public static void contactUs(Activity activity) {
        // ACTION_SENDTO with a bare mailto limits the chooser to mail apps and leaves the
        // recipient for the user to fill in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name));
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
    }

    /** Legacy devices hand a file path, the others a content URI string. */
    public static void shareFile(Context context, String path) {
        // On legacy devices the path is wrapped by the app's FileProvider under the authority
        // package name + ".provider"; on other devices the string already is a content URI and is
        // only parsed.
        Uri uri = DeviceInfo.isLegacyDevice()
                ? FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(path))
                : Uri.parse(path);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read the URI without needing its own storage access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, context.getString(R.string.app_name)));
    }

    public static void playMediaFile(Context context, String path, MediaPlayerActivity.MediaType type) {
        Intent intent = new Intent(context, MediaPlayerActivity.class);
        intent.putExtra(MediaPlayerActivity.PATH, path);
        // The type travels as the enum constant's name, e.g. "AUDIO", for the player to read back.
        intent.putExtra(MediaPlayerActivity.MEDIA_TYPE, type.name());
        context.startActivity(intent);
    }

    public static void getRingtone(Activity activity) {
        open(activity, STORE + "search?q=ringtones&c=apps");
    }
}
