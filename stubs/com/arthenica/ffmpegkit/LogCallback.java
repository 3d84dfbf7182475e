// Stand-in for ffmpeg-kit's LogCallback: receives each log message of a running session.
package com.arthenica.ffmpegkit;

public interface LogCallback {
    void apply(Log log);
}
