// Stand-in for ffmpeg-kit's Log: one message of ffmpeg's log output.
package com.arthenica.ffmpegkit;

public class Log {
    private final String message;

    Log(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
