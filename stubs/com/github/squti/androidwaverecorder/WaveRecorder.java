/*
 * Stand-in for the wave recorder library's WaveRecorder (not served by Maven Central): records the
 * microphone with android.media.AudioRecord on a thread and writes a PCM WAV file at the given
 * path, in the format of getWaveConfig(). The header's sizes are filled in by stopRecording.
 */
package com.github.squti.androidwaverecorder;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WaveRecorder {

    private final String filePath;
    private final WaveConfig waveConfig = new WaveConfig();
    private AudioRecord audioRecord;
    private Thread thread;
    private volatile boolean recording;

    public WaveRecorder(String filePath) {
        this.filePath = filePath;
    }

    public WaveConfig getWaveConfig() {
        return waveConfig;
    }

    @SuppressLint("MissingPermission")
    public void startRecording() {
        final int bufferSize = Math.max(AudioRecord.getMinBufferSize(waveConfig.sampleRate,
                waveConfig.channels, waveConfig.audioEncoding), 4096);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, waveConfig.sampleRate,
                waveConfig.channels, waveConfig.audioEncoding, bufferSize);
        audioRecord.startRecording();
        recording = true;
        thread = new Thread(() -> write(bufferSize), "WaveRecorder");
        thread.start();
    }

    public void stopRecording() {
        recording = false;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
            thread = null;
        }
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void write(int bufferSize) {
        int channels = waveConfig.channels == AudioFormat.CHANNEL_IN_STEREO ? 2 : 1;
        int bits = waveConfig.audioEncoding == AudioFormat.ENCODING_PCM_8BIT ? 8 : 16;
        long byteRate = (long) waveConfig.sampleRate * channels * bits / 8;
        long start = System.currentTimeMillis();
        byte[] buffer = new byte[bufferSize];
        long dataSize = 0;
        try (RandomAccessFile out = new RandomAccessFile(filePath, "rw")) {
            out.setLength(0);
            out.write(new byte[44]);
            while (recording) {
                // A microphone read waits for its samples; a source that answers at once is held
                // to real time, so the file lasts as long as the recording did.
                if (dataSize > (System.currentTimeMillis() - start) * byteRate / 1000) {
                    Thread.sleep(10);
                    continue;
                }
                int read = audioRecord.read(buffer, 0, buffer.length);
                if (read > 0) {
                    out.write(buffer, 0, read);
                    dataSize += read;
                }
            }
            out.seek(0);
            out.write(header(dataSize, channels, bits, byteRate));
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    private byte[] header(long dataSize, int channels, int bits, long byteRate) {
        ByteBuffer b = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt((int) (36 + dataSize)).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels);
        b.putInt(waveConfig.sampleRate).putInt((int) byteRate);
        b.putShort((short) (channels * bits / 8)).putShort((short) bits);
        b.put("data".getBytes()).putInt((int) dataSize);
        return b.array();
    }
}
