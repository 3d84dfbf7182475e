/*
 * Plays one media item named by the PATH and MEDIA_TYPE extras in a VideoView, with a
 * MediaController that stays on screen. The display name, and from it the toolbar title and
 * extension, comes from a plain path on legacy devices and from a DocumentFile otherwise. Playback
 * is only set up for AUDIO; the media type otherwise only picks which store search the error
 * dialog offers. When the player reports an error, a dialog built from the extension offers to
 * search for a suitable app or close the screen. Revenue follows the lifecycle, and the menu
 * offers home and share actions.
 */
package grant.wav.to.mp3;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.MediaController;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;

import grant.wav.to.mp3.revenue.Revenue;
import grant.wav.to.mp3.utility.DeviceInfo;
import grant.wav.to.mp3.utility.MenuOptions;

import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class MediaPlayerActivity extends AppCompatActivity {
    public static final String PATH = "PATH";
    public static final String MEDIA_TYPE = "MEDIA_TYPE";
    /**
     * Holds a file path on legacy devices and a document URI string otherwise, matching what the
     * list screen stores.
     */
    String media_path;
    String media_file_name;
    String media_extension = "";
    DocumentFile media_file;
    VideoView media_player;
    MediaController mc = null;
    MediaType media_type = MediaType.AUDIO;
    Revenue revenue = null;

    public static enum MediaType {
        AUDIO, VIDEO
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN,
                LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_media_player);

        // Both extras must be present as CharSequences, and MEDIA_TYPE must be exactly "AUDIO" or
        // "VIDEO", or valueOf throws IllegalArgumentException.
        media_path = getIntent().getExtras().getCharSequence(PATH).toString();
        media_type = MediaType.valueOf(getIntent().getExtras().getCharSequence(MEDIA_TYPE).toString());
        setSupportActionBar(findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if (DeviceInfo.isLegacyDevice()) {
            // Legacy devices: path is a plain file path
            media_file_name = FilenameUtils.getName(media_path);
        } else {
            // path is a document URI
            media_file_name = DocumentFile.fromSingleUri(this, Uri.parse(media_path)).getName();
        }

        if (media_file_name != null) {
            getSupportActionBar().setTitle(media_file_name);
            // The extension comes from the display name, e.g. "take 2.wav" gives "wav"; it is
            // reused in the error dialog and the store search. Without a name it stays empty.
            media_extension = FilenameUtils.getExtension(media_file_name);
        }

        if (media_path == null) return;

        if (media_type == MediaType.AUDIO) {
            media_player = findViewById(R.id.video);
            // keep the controller visible for as long as the player is open
            mc = new MediaController(this) {
                @Override
                public void hide() {
                    if (MediaPlayerActivity.this.isDestroyed()) {
                        super.hide();
                    } else {
                        mc.show();
                    }
                }
            };

            media_player.setVideoURI(Uri.parse(media_path));
            media_player.requestFocus();
            media_player.start();

            media_player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // The controller is attached and anchored only once the player is prepared,
                    // then shown at once.
                    media_player.setMediaController(mc);
                    mc.setAnchorView(media_player);
                    mc.bringChildToFront(media_player);
                    mc.requestFocus();
                    mc.show();
                }
            });
            media_player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    cannotPlayMedia();
                    // Returning true marks the error as handled, so VideoView does not show its
                    // own error dialog and the custom dialog is the only prompt.
                    return true;
                }
            });
        }

        revenue = new Revenue(this, findViewById(R.id.ad_layout));
        revenue.setAdSpace(findViewById(R.id.ad_space));
        revenue.initialize();
    }

    private void cannotPlayMedia() {
        // isDestroyed() exists only from API 17, so older versions fall back to isFinishing();
        // either way no dialog is shown on a closing activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (isDestroyed()) {
                return;
            }
        } else {
            if (isFinishing()) {
                return;
            }
        }

        // With extension "wav" the message names ".WAV" twice; the neutral and "yes" buttons both
        // open the store search for the media type, while "no" closes the player.
        new AlertDialog.Builder(this).setCancelable(false)
                .setMessage(getString(R.string.app_name) + " " + getString(R.string.prompt_can_not_play_file) + " ."
                        + media_extension.toUpperCase(Locale.getDefault()) + " " + getString(R.string.prompt_file_1)
                        + "\n\n" + getString(R.string.prompt_install_viewer) + " ."
                        + media_extension.toUpperCase(Locale.getDefault()) + " " + getString(R.string.prompt_file_2))
                        .setNeutralButton(getString(R.string.prompt_go_to_store), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (media_type == MediaType.AUDIO) {
                            downloadAudioPlayer();
                        } else {
                            downloadVideoPlayer();
                        }
                    }
                }).setPositiveButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                }).setNegativeButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (media_type == MediaType.AUDIO) {
                            downloadAudioPlayer();
                        } else {
                            downloadVideoPlayer();
                        }
                    }
                }).create().show();
    }

    private void downloadAudioPlayer() {
        // The query is the extension with a leading dot, e.g. "wav" gives ".wav+audio+player";
        // with no name the extension is empty and only the dot remains.
        String url = "http://play.google.com/store/search?q=." + media_extension + "+audio+player&c=apps";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void downloadVideoPlayer() {
        // Same search as the audio one, but asking for a video player, used when the media type is
        // VIDEO.
        String url = "http://play.google.com/store/search?q=." + media_extension + "+video+player&c=apps";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    //
    // Monetization
    //-----------------------

    /**
     * On Start event.
     **/
    @Override
    public void onStart() {
        super.onStart();
        // revenue is null if onCreate never reached its creation, so each hook checks it first.
        if (revenue != null) {
            revenue.onStart();
        }
    }

    /**
     * On pause event.
     **/
    @Override protected void onPause() {
        super.onPause();
        if (revenue != null) {
            revenue.onPause();
        }

        // when exiting activity should also play the closing transition animation
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    /**
     * On resume event.
     **/
    @Override protected void onResume() {
        super.onResume();
        if (revenue != null) {
            revenue.onResume();
        }
    }

    /**
     * On stop event.
     **/
    @Override
    public void onStop() {
        super.onStop();
        if (revenue != null) {
            revenue.onStop();
        }
    }

    /**
     * On destroy event.
     **/
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (revenue != null) {
            revenue.onDestroy();
        }
        // the controller's window goes with the player's
        if (mc != null) {
            // This hide only passes through the override above once isDestroyed() reports true;
            // otherwise it would turn into show.
            mc.hide();
        }
    }

    //
    // Menu
    //-----------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.audio_player_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Closes the player first and then asks Revenue to show an interstitial.
        if (id == android.R.id.home) {
            finish();
            if (revenue != null) {
                revenue.onShowInterstitial();
            }
            return true;
        } else if (id == R.id.action_share_file) {
            // Shares media_path as it was received, a file path or a URI string depending on the
            // device.
            MenuOptions.shareFile(this, media_path);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
