/*
 * Stand-in for the wave recorder library's config (not served by Maven Central): the format
 * WaveRecorder records in, 16 kHz mono 16-bit PCM unless set otherwise before startRecording.
 */
package com.github.squti.androidwaverecorder;

import android.media.AudioFormat;

public class WaveConfig {

    int sampleRate = 16000;
    int channels = AudioFormat.CHANNEL_IN_MONO;
    int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** AudioFormat.CHANNEL_IN_MONO or CHANNEL_IN_STEREO. */
    public void setChannels(int channels) {
        this.channels = channels;
    }

    /** AudioFormat.ENCODING_PCM_8BIT or ENCODING_PCM_16BIT. */
    public void setAudioEncoding(int audioEncoding) {
        this.audioEncoding = audioEncoding;
    }
}
