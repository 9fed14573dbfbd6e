package com.mivorio.dev640835.app634878;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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

    /**
     * Robolectric hands a screen's bindService no binder of its own: create each manifest service that is in
     * the build and register the binder its onBind returns, as Android would on a bind.
     */
    private static void bindServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES);
        for (ServiceInfo serviceInfo : info.services) {
            ComponentName name = new ComponentName(app, serviceInfo.name);
            Intent intent = new Intent().setComponent(name);
            try {
                Class<? extends Service> type = Class.forName(serviceInfo.name).asSubclass(Service.class);
                IBinder binder = Robolectric.buildService(type, intent).create().get().onBind(intent);
                if (binder != null) {
                    shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
                }
            } catch (ClassNotFoundException e) {
                // Not in the build yet.
            }
        }
    }

    /**
     * Starts the activity the intent names, prints its title and saves a PNG of its window.
     */
    private static Activity show(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, intent).setup().visible().get();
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
