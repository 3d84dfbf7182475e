/*
 * Stand-in for exomedia's AudioPlayer (not served by Maven Central): the members the app calls,
 * handed on to android.media.MediaPlayer. setDataSource prepares asynchronously; a player that was
 * released takes a new MediaPlayer on the next setDataSource.
 */
package com.devbrackets.android.exomedia;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;

import com.devbrackets.android.exomedia.listener.OnCompletionListener;
import com.devbrackets.android.exomedia.listener.OnPreparedListener;

import java.io.IOException;

public class AudioPlayer {

    private final Context context;
    private MediaPlayer mediaPlayer;
    private OnPreparedListener onPreparedListener;
    private OnCompletionListener onCompletionListener;

    public AudioPlayer(Context context) {
        this.context = context;
    }

    public void setDataSource(Uri uri) {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(mp -> {
                if (onPreparedListener != null) onPreparedListener.onPrepared();
            });
            mediaPlayer.setOnCompletionListener(mp -> {
                if (onCompletionListener != null) onCompletionListener.onCompletion();
            });
        } else {
            mediaPlayer.reset();
        }
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepareAsync();
        } catch (IOException ex) {
            // Like exomedia, a source that cannot be opened is reported, not thrown: the
            // prepared listener is then never called.
            ex.printStackTrace();
        }
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void start() {
        if (mediaPlayer != null) mediaPlayer.start();
    }

    public void pause() {
        if (mediaPlayer != null) mediaPlayer.pause();
    }

    public void seekTo(long milliseconds) {
        if (mediaPlayer != null) mediaPlayer.seekTo((int) milliseconds);
    }

    public long getCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void stopPlayback() {
        if (mediaPlayer != null) mediaPlayer.stop();
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
