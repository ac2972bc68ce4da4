package com.dorrazo.mp3.offline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * A stand-in for the ad service, which is not part of this build: it loads and shows no ad.
 */
public final class AdManager {
    private AdManager() {
    }

    /**
     * Would put a banner into the layout; shows no ad.
     */
    public static void loadBannerAd(Activity activity, LinearLayout layout) {
    }

    /**
     * Would resume the ads after the screen comes back; does nothing.
     */
    public static void resume() {
    }
}
