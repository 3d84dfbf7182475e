// Stand-in for ffmpeg-kit's Statistics: the processed time in milliseconds and the output size in
// bytes of a running session.
package com.arthenica.ffmpegkit;

public class Statistics {
    private final long time;
    private final long size;

    Statistics(long time, long size) {
        this.time = time;
        this.size = size;
    }

    public long getTime() {
        return time;
    }

    public long getSize() {
        return size;
    }
}
