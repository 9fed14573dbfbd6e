package com.mivorio.dev640835.app634878;

/**
 * When the action handed to an interstitial runs (InterstitialHelperBase.getAdState()).
 */
public final class ActionTiming {
    /** Before the ad is loaded. */
    public static final int IMMEDIATE = 0;
    /** Right after the ad is shown. */
    public static final int AFTER_SHOW = 1;
    /** When the ad is closed. */
    public static final int ON_CLOSE = 2;
    /** When the ad is closed or fails. */
    public static final int ON_CLOSE_OR_ERROR = 3;

    private ActionTiming() {
    }
}
