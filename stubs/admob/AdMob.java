// Stand-in for the ad network's SDK (AdMob), a service this project does not rebuild: it is
// initialised and hands out banner views that show nothing.
package admob;

import android.content.Context;
import android.view.View;

public class AdMob {
    public static void initialize(Context context) {
    }

    /** An empty banner view; pause, resume and destroy follow the host screen's lifecycle. */
    public static class Banner extends View {
        public Banner(Context context) {
            super(context);
        }

        public void pause() {
        }

        public void resume() {
        }

        public void destroy() {
        }
    }
}
