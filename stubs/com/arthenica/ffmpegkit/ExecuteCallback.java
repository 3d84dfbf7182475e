// Stand-in for ffmpeg-kit's ExecuteCallback: called once when a session has ended.
package com.arthenica.ffmpegkit;

public interface ExecuteCallback {
    void apply(Session session);
}
