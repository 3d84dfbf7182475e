/*
 * Converts between ffmpeg-style HH:mm:ss time text and millisecond counts, and formats byte counts
 * as KB or MB text; every method is static and no state is shared.
 */
package grant.wav.to.mp3.core;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class RequestUtility {
    //to convert ffmpeg HH:mm:ss.SS time to millisecond, 0 if it cannot be parsed
    public static long convertTimeToMillisecond(String duration) {
        long millisecond = 0;
        try {
            // ffmpeg's two-digit fraction is hundredths: "00:01:30.50" gives 90500.
            // GMT keeps the local zone offset out of the result.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            // Splitting on a literal dot gives the whole-second part and an optional fraction;
            // with no dot, only the whole seconds count.
            String[] parts = duration.trim().split("\\.");
            Date date = formatter.parse(parts[0]);
            millisecond = date.getTime() + (parts.length > 1 ? Long.parseLong(parts[1]) * 10 : 0);
        } catch (Exception e) {
            // Any parse error, including a null argument failing at trim(), yields 0 rather than
            // an exception.
            millisecond = 0;
        }
        return millisecond;
    }

    /**
     * Hours do not wrap at 24 and the sub-second part is dropped: 90000000 gives "25:00:00".
     */
    public static String millisecondToTime(long millisecond) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millisecond),
                TimeUnit.MILLISECONDS.toMinutes(millisecond) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millisecond) % TimeUnit.MINUTES.toSeconds(1));
    }

    // to format milisecond as HH:mm:ss with hundredths: 1050 gives "00:00:01.05"
    public static String millisecondToTimeWithHundredths(long millis) {
        return String.format("%02d:%02d:%02d.%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(millis) % TimeUnit.MINUTES.toSeconds(1),
                millis % 1000 / 10);
    }

    public static String getSize(long size) {
        String hrSize = "";
        // Zero or negative sizes return an empty string.
        if (size > 0) {
            DecimalFormat dec = new DecimalFormat();
            dec.setMaximumFractionDigits(2);
            // Integer division truncates, so 3500000 bytes gives k=3417, then 3417/1024.0 formats
            // as "3.34MB"; under 1024 bytes shows "0KB".
            long k = size / 1024;
            if (k >= 1024) {
                Double m = k / 1024.0;
                hrSize = dec.format(m).concat("MB");
            } else {
                hrSize = dec.format(k).concat("KB");
            }
        }
        return hrSize;
    }
}
