// Stand-in for ffmpeg-kit's StatisticsCallback: receives the progress of a running session.
package com.arthenica.ffmpegkit;

public interface StatisticsCallback {
    void apply(Statistics statistics);
}
