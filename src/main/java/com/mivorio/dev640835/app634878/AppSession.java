package com.mivorio.dev640835.app634878;

/**
 * The app's session for the life of the process, created once (at startup, by MivorioApplication).
 */
public final class AppSession {

    private AppSession() {
    }

    public static final class Holder {
        public static final AppSession INSTANCE = new AppSession();
    }
}
