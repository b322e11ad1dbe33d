// Stand-in for the ad network (not rebuilt): loads no ad; the screens' ad container stays hidden.
package com.cyrezo.mp3;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

final class AdHelper {

    private AdHelper() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
