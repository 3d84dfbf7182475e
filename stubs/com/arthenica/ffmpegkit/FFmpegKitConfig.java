// Stand-in for ffmpeg-kit's FFmpegKitConfig: the global log and statistics callbacks, the last
// sessions, and content URIs handed to ffmpeg through temporary files (a read copies the document
// in at once; a write is copied back to its document when the next session succeeds).
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FFmpegKitConfig {
    private static LogCallback logCallback;
    private static StatisticsCallback statisticsCallback;
    private static Session lastSession;
    private static Session lastCompletedSession;
    private static final Map<Long, Session> sessions = new HashMap<>();
    private static Context context;
    private static List<File> reads = new ArrayList<>();
    private static Map<File, Uri> writes = new LinkedHashMap<>();

    public static void enableLogCallback(LogCallback callback) {
        logCallback = callback;
    }

    public static void enableStatisticsCallback(StatisticsCallback callback) {
        statisticsCallback = callback;
    }

    public static synchronized Session getLastSession() {
        return lastSession;
    }

    public static synchronized Session getLastCompletedSession() {
        return lastCompletedSession;
    }

    /**
     * This stub returns a plain path to a copy in the cache, where ffmpeg-kit returns a saf:
     * parameter through which ffmpeg reads the document itself. A document that cannot be read
     * here leaves an empty temp file in place of an error.
     */
    public static synchronized String getSafParameterForRead(Context context, Uri uri) {
        File file = tempFile(context, uri);
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             FileOutputStream out = new FileOutputStream(file)) {
            IOUtils.copy(in, out);
        } catch (Exception e) {
            // ffmpeg then reports the unreadable input and the session fails
        }
        reads.add(file);
        return file.getAbsolutePath();
    }

    public static synchronized String getSafParameterForWrite(Context context, Uri uri) {
        File file = tempFile(context, uri);
        file.delete();
        writes.put(file, uri);
        return file.getAbsolutePath();
    }

    // keeps the document's extension so that ffmpeg picks the format from the name
    private static File tempFile(Context context, Uri uri) {
        FFmpegKitConfig.context = context.getApplicationContext();
        String name = DocumentFile.fromSingleUri(context, uri).getName();
        String extension = name != null && name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        try {
            return File.createTempFile("saf", extension, context.getCacheDir());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static synchronized Session start(String[] arguments, ExecuteCallback callback) {
        Session session = new Session(arguments, callback, context, reads, writes);
        reads = new ArrayList<>();
        writes = new LinkedHashMap<>();
        sessions.put(session.getSessionId(), session);
        lastSession = session;
        return session;
    }

    static synchronized Session running(long sessionId) {
        return sessions.get(sessionId);
    }

    static synchronized void completed(Session session) {
        sessions.remove(session.getSessionId());
        lastCompletedSession = session;
    }

    static void log(Log log) {
        if (logCallback != null) logCallback.apply(log);
    }

    static void statistics(Statistics statistics) {
        if (statisticsCallback != null) statisticsCallback.apply(statistics);
    }
}
