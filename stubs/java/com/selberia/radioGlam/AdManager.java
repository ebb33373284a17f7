// Stand-in for the ad service, which this build does not include: it loads no ad, so the ad slot stays empty.
package com.selberia.radioGlam;

import android.app.Activity;
import android.widget.LinearLayout;

final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a banner into the layout; the stand-in leaves it empty.
     */
    static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /**
     * Would let the next screen load a new ad; the stand-in has none to reset.
     */
    static void reset() {
    }
}
