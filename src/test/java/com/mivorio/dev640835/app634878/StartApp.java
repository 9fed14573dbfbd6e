package com.mivorio.dev640835.app634878;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app as the launcher would, prints the screen and saves a PNG of it (README, "Start"):
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dentry=Html52852]
 * Not a test: surefire's default includes skip it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        bindServices();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
        Activity launcher = show(launch);

        ListView list = (ListView) launcher.findViewById(R.id.list);
        ListAdapter entries = list.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            System.out.println("  " + i + ": " + entries.getItem(i));
        }

        String entry = System.getProperty("entry", "");
        if (entry.length() == 0) {
            return;
        }
        String[] names = launcher.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(entry) || names[i].endsWith("." + entry) || entry.equals(entries.getItem(i))) {
                System.out.println("open " + names[i]);
                list.performItemClick(null, i, i);
                Intent next = shadowOf(launcher).getNextStartedActivity();
                if (next == null) {
                    System.out.println("nothing was started");
                } else if (next.getComponent() != null && next.getComponent().getPackageName().equals(packageName)) {
                    show(next);
                } else {
                    System.out.println("sent " + next.getAction() + " " + next.getDataString());
                }
                return;
            }
        }
        System.out.println("no entry " + entry);
    }

    /** The app's services by class name, one instance each, held as Android's process holds them. */
    private static final Map<String, Service> services = new HashMap<>();

    /**
     * Robolectric hands a bindService no binder of its own: create the one service the screens bind
     * (AudioService) and register the binder its onBind returns, as Android would on the bind.
     */
    private static void bindServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AudioService.class);
        Service audioService = Robolectric.buildService(AudioService.class, intent).create().get();
        services.put(AudioService.class.getName(), audioService);
        shadowOf(app).setComponentNameAndServiceForBindService(intent.getComponent(), audioService.onBind(intent));
    }

    /**
     * Delivers the startService calls made so far (and those they make) to the app's services, as Android
     * would, and lets their worker threads and the main thread run.
     */
    private static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        for (int startId = 1; (intent = shadowOf(app).getNextStartedService()) != null && startId < 100; startId++) {
            String name = intent.getComponent().getClassName();
            try {
                Service service = services.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                    services.put(name, service);
                }
                service.onStartCommand(intent, 0, startId);
            } catch (ClassNotFoundException | RuntimeException e) {
                System.out.println("  service " + name + " failed: " + e);
            }
            idleAll();
        }
        // a worker's last broadcast reaches the main thread only after its own looper ran
        idleAll();
        idleAll();
    }

    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /**
     * Starts the activity the intent names, prints its title and saves a PNG of its window.
     */
    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
        runStartedServices();
        System.out.println(type.getSimpleName() + ": " + activity.getTitle());
        View webView = activity.findViewById(R.id.webView1);
        if (webView instanceof WebView) {
            // Robolectric's WebView loads nothing and draws no page: the PNG shows the screen around it.
            System.out.println("  loads " + shadowOf((WebView) webView).getLastLoadedUrl());
        }

        View window = activity.getWindow().getDecorView();
        int width = 720;
        int height = 1280;
        window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));

        File png = new File(System.getProperty("png.dir", "target"), "StartApp-" + type.getSimpleName() + ".png");
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved " + png.getAbsolutePath());
        return activity;
    }
}
