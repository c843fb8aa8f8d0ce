package cloud.torviria.husseinamer;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: loading shows no ad.
 */
final class AdLoader {
    private AdLoader() {
    }

    static void load(Activity activity, LinearLayout adLayout) {
    }

    static void onActivityStopped(Activity activity) {
    }
}
