// Stand-in for ffmpeg-kit's Session: one run of Debian's ffmpeg binary as a process. Its stderr
// reaches the log callback split the way ffmpeg's own log calls print it (the "Duration: " label
// and the time after it are separate messages); its "-progress" lines, read in the same order,
// become statistics.
// Callbacks are delivered on the main thread.
package com.arthenica.ffmpegkit;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.BufferedReader;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Session {
    private static final AtomicLong NEXT_ID = new AtomicLong(1);
    private static final Pattern DURATION = Pattern.compile("^(\\s*Duration: )(.*)$");
    private static final Pattern LABEL = Pattern.compile(", [a-z]+: ");
    private static final Pattern PROGRESS = Pattern.compile("^([a-z0-9_]+)=(\\S*)$");// a "-progress" line

    private final long id = NEXT_ID.getAndIncrement();
    private final String[] arguments;
    private final ExecuteCallback callback;
    private final Context context;
    private final List<File> reads;
    private final Map<File, Uri> writes;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile Process process;
    private volatile boolean cancelled;
    private ReturnCode returnCode;

    Session(String[] arguments, ExecuteCallback callback, Context context, List<File> reads, Map<File, Uri> writes) {
        this.arguments = arguments;
        this.callback = callback;
        this.context = context;
        this.reads = reads;
        this.writes = writes;
    }

    public long getSessionId() {
        return id;
    }

    public ReturnCode getReturnCode() {
        return returnCode;
    }

    void cancel() {
        cancelled = true;
        if (process != null) process.destroy();
    }

    void run() {
        int code;
        try {
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-hide_banner", "-nostdin", "-nostats", "-progress", "pipe:2"));
            command.addAll(Arrays.asList(arguments));
            process = new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            if (cancelled) process.destroy();
            BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            long time = 0, size = 0;
            for (String line; (line = err.readLine()) != null; ) {
                Matcher progress = PROGRESS.matcher(line);
                if (!progress.matches()) {
                    log(line);
                } else if (progress.group(1).equals("progress")) {
                    final Statistics statistics = new Statistics(time, size);
                    main.post(() -> FFmpegKitConfig.statistics(statistics));
                } else if (progress.group(2).matches("\\d+")) {// "N/A" before the first frame
                    if (progress.group(1).equals("out_time_us")) time = Long.parseLong(progress.group(2)) / 1000;
                    if (progress.group(1).equals("total_size")) size = Long.parseLong(progress.group(2));
                }
            }
            code = process.waitFor();
        } catch (Exception e) {
            log(e.toString());
            code = 1;
        }
        final int exit = cancelled ? ReturnCode.CANCEL : code;
        main.post(() -> complete(exit));
    }

    /**
     * Before this runs, the documents named for writing are untouched, so a failed or cancelled
     * run in this stub leaves them as they were. With ffmpeg-kit's saf: parameter, by contrast,
     * ffmpeg writes into the document while it runs.
     */
    private void complete(int exit) {
        // Outputs named by getSafParameterForWrite are copied back to their documents on success.
        if (exit == ReturnCode.SUCCESS) {
            for (Map.Entry<File, Uri> write : writes.entrySet()) {
                try (FileInputStream in = new FileInputStream(write.getKey());
                     OutputStream out = context.getContentResolver().openOutputStream(write.getValue(), "wt")) {
                    IOUtils.copy(in, out);
                } catch (Exception e) {
                    exit = 1;
                }
            }
        }
        for (File file : reads) file.delete();
        for (File file : writes.keySet()) file.delete();
        returnCode = new ReturnCode(exit);
        FFmpegKitConfig.completed(this);
        if (callback != null) callback.apply(this);
    }

    private void log(String line) {
        Matcher duration = DURATION.matcher(line);
        if (!duration.matches()) {
            post(line + "\n");
            return;
        }
        // "  Duration: 00:00:03.00, start: 0.000000, bitrate: 1411 kb/s" is printed label by label
        post(duration.group(1));
        String rest = duration.group(2);
        Matcher label = LABEL.matcher(rest);
        int at = 0;
        while (label.find()) {
            if (label.start() > at) post(rest.substring(at, label.start()));
            post(label.group());
            at = label.end();
        }
        if (at < rest.length()) post(rest.substring(at));
        post("\n");
    }

    private void post(final String message) {
        main.post(() -> FFmpegKitConfig.log(new Log(message)));
    }
}
