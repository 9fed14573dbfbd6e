package com.mivorio.dev640835.app634878;

import android.content.Context;

/**
 * One-time setup at startup, run by MivorioApplication.onCreate.
 */
public final class AppSetup {
    static Context appContext;

    private AppSetup() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
