/*
 * Application subclass that enables multidex first, then on creation stores resources and context
 * in static fields and creates the shared AppState and AppSession instances around AppSetup.init.
 */
package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

import com.squareup.a.a;

public class MivorioApplication extends AirBopApplication {
    private static Resources resources;
    private static Context context;
    private a appConfig;


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install belongs in attachBaseContext so secondary dex classes are loadable
        // before onCreate.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appConfig = a.a;
        resources = getResources();
        context = getApplicationContext();
        // Touch the shared instances so they are created at startup
        AppState appState1 = AppState.Holder.INSTANCE;
        AppState appState2 = AppState.Holder.INSTANCE;
        AppState appState3 = AppState.Holder.INSTANCE;
        AppState appState4 = AppState.Holder.INSTANCE;
        // Runs after AppState exists and before AppSession is first touched.
        AppSetup.init(this);
        AppSession appSession1 = AppSession.Holder.INSTANCE;
        AppSession appSession2 = AppSession.Holder.INSTANCE;
    }
}
