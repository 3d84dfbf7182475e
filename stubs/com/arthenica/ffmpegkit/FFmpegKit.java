// Stand-in for ffmpeg-kit's FFmpegKit (com.arthenica:ffmpeg-kit, not served by Maven Central):
// runs the given arguments with Debian's ffmpeg binary on a background thread.
package com.arthenica.ffmpegkit;

public class FFmpegKit {

    public static Session executeAsync(String[] arguments, ExecuteCallback callback) {
        final Session session = FFmpegKitConfig.start(arguments, callback);
        new Thread(session::run).start();
        return session;
    }

    public static void cancel(long sessionId) {
        Session session = FFmpegKitConfig.running(sessionId);
        if (session != null) session.cancel();
    }
}
