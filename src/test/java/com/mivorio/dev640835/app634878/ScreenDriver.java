package com.mivorio.dev640835.app634878;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives a playlist screen as the app runs it: opened with the launcher's intent, AudioService bound
 * to it (one instance, which also gets the commands the screen starts), and every other service the
 * screen starts (its playlist manager on its IntentService thread, …) run until nothing is left.
 */
final class ScreenDriver {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    /** Actions of the services run so far, in order. */
    final List<String> actions = new ArrayList<String>();
    ActivityController<? extends Activity> controller;
    private int startId;

    ScreenDriver() {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audioService = audio.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(new Intent()));
    }

    /** The intent the launcher sends when its entry screenName is tapped. */
    static Intent launcherIntent(String screenName) {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        String[] entries = launcher.getResources().getStringArray(R.array.activity_000_classes);
        int position = Arrays.asList(entries).indexOf(screenName);
        if (position < 0) {
            throw new AssertionError(screenName + " is not in R.array.activity_000_classes");
        }
        ((ListView) launcher.findViewById(R.id.list)).performItemClick(null, position, position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Opens screenName from the launcher and runs what it starts (its list arrives). */
    @SuppressWarnings("unchecked")
    <T extends Activity> T start(String screenName) throws ClassNotFoundException {
        Intent intent = launcherIntent(screenName);
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent).setup();
        settle();
        return (T) controller.get();
    }

    /** Closes the screen as leaving it does (pause, stop, destroy) and runs what that starts. */
    void finish() {
        controller.pause().stop().destroy();
        settle();
    }

    /** Idles every looper, then runs each started service, until none is left. */
    void settle() {
        for (Intent service = next(); service != null; service = next()) {
            String name = service.getComponent().getClassName();
            actions.add(service.getAction());
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(service, 0, ++startId);
                continue;
            }
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass(name), service);
            controller.create().startCommand(0, ++startId);
            if (controller.get() instanceof IntentService) {
                idle();
                controller.destroy();
            }
        }
    }

    private Intent next() {
        idle();
        return shadowOf(app).getNextStartedService();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError("started a missing service " + name, e);
        }
    }

    static void idle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }

    /** Idles until condition holds (work on AsyncTask threads included); fails after 5 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** Lets the stand-in MediaPlayer play the asset folder/file (3 s long, prepared at once). */
    void registerAsset(String folder, String file) throws IOException {
        try (AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + file)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    RecyclerView list() {
        return (RecyclerView) controller.get().findViewById(R.id.recycler);
    }

    /** The row view at position (laid out). */
    View row(int position) {
        RecyclerView list = list();
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 1280);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.row_title)).getText().toString();
    }

    void tapRow(int position) {
        row(position).performClick();
        settle();
    }

    /** Long-presses the row and picks the context-menu entry titled title. */
    void chooseFromRowMenu(int position, String title) {
        row(position).performLongClick();
        idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(String.valueOf(items.getItemAtPosition(i)))) {
                items.performItemClick(null, i, i);
                settle();
                return;
            }
        }
        throw new AssertionError("no context-menu entry " + title);
    }

    /** The dialog on top, if it shows. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
