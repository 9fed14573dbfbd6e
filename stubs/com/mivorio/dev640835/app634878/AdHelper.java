package com.mivorio.dev640835.app634878;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK's helper (banner, interstitial and activity-lifecycle calls of the
 * screens), which can't be had here. It shows no ads: every call does nothing.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a banner into container (the layout's R.id.contentAdLayout); it stays empty.
     */
    public static void showBanner(Activity activity, LinearLayout container) {
    }

    /**
     * Would refresh the banners when a screen restarts.
     */
    public static void resume() {
    }

    /**
     * Would tell the SDK that activity stopped.
     */
    public static void onActivityStop(Activity activity) {
    }

    /**
     * Would tell the SDK that an interstitial was shown, closed or failed.
     */
    public static void onInterstitialHandled() {
    }
}
