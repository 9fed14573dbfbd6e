package com.mivorio.dev640835.app634878;

/**
 * Process-wide state of the app, created once (at startup, by MivorioApplication).
 */
public final class AppState {

    private AppState() {
    }

    public static final class Holder {
        public static final AppState INSTANCE = new AppState();
    }
}
