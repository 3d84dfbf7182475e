// Stand-in for the app store's billing service, which this project does not rebuild: nothing is
// ever bought, so every query and purchase answers unpaid. Only a test may record a purchase.
package billing;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;

public class Billing {
    public interface PurchaseListener {
        void onPurchaseResult(boolean purchased);
    }

    // The products bought; the stand-in never adds any.
    static final HashSet<String> purchases = new HashSet<>();

    public static boolean isPurchased(Context context, String product) {
        return purchases.contains(product);
    }

    /** The purchase flow: answers at once with what is recorded (unpaid). */
    public static void purchase(Activity activity, String product, PurchaseListener listener) {
        listener.onPurchaseResult(isPurchased(activity, product));
    }
}
