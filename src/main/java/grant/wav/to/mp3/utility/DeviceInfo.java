package grant.wav.to.mp3.utility;

import android.app.Activity;
import android.os.Build;

public class DeviceInfo {
    /**
     * Devices before Android 10 (Q) work with file paths; later ones with content URI strings
     * from the Storage Access Framework.
     */
    public static boolean isLegacyDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;
    }

    public static boolean isActivityDestroyed(Activity activity) {
        return activity == null || activity.isDestroyed() || activity.isFinishing();
    }
}
