package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;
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
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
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

    /**
     * Opens screen, tags its first track (an asset) "Tag title", "Tag artist", "Tag album", "1999" and
     * opens its track info; checks the item's description shows. Returns the dialog's content.
     */
    View taggedAssetInfo(String screen) throws Exception {
        start(screen);
        // The screen opens its own descriptor: key the tags by the asset's offset only.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = app.getAssets().openFd(screen + "/" + item(0).uri)) {
            DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        }
        View info = trackInfo(0);
        assertEquals(item(0).description, text(info, R.id.description_text));
        return info;
    }

    /** The info shows title, then the artist, album and year tags of taggedAssetInfo, and no stream numbers. */
    static void assertTags(View info, String title) {
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals("Tag artist", text(info, R.id.artist_text));
        assertEquals("Tag album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
    }

    /** The info shows title and no file tags. */
    static void assertTitleAndNoTags(View info, String title) {
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** Checks screen shows a file's title tag under the item's own title, and no other tag. */
    static void checkAssetInfoShowsTheTitleTagUnderTheTitle(String screen) throws Exception {
        ScreenDriver driver = new ScreenDriver();
        assertTitleAndNoTags(driver.taggedAssetInfo(screen), driver.item(0).title + "\n\nTag title");
    }

    /**
     * Opens screen with its live stream pointed at a SHOUTcast-like status page on loopback and checks
     * the stream's track info: the song under the item's title, the listener numbers, no file tags.
     */
    static void checkStreamInfoShowsTheSongAndListeners(String screen) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            ScreenDriver driver = new ScreenDriver();
            Activity activity = driver.start(screen);
            int row = 0;
            while (!driver.item(row).type.isLive()) {
                row++;
            }
            AudioItem item = driver.item(row);
            item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

            View info = driver.trackInfo(row);

            assertTitleAndNoTags(info, item.title + "\n\nArtist - Song");
            assertEquals(activity.getString(R.string.metadata_status_online) + "\n"
                    + activity.getString(R.string.metadata_current_listeners, 12, 9) + "\n"
                    + activity.getString(R.string.metadata_peak_listeners, 40) + "\n"
                    + activity.getString(R.string.metadata_max_listeners, 100) + "\n"
                    + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    /** Plays screen's first track, then checks pausing blinks the current time and playing shows it steadily. */
    static void checkPauseBlinksTheTime(String screen) throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.start(screen);
        driver.registerAsset(screen, driver.item(0).uri);
        driver.tapRow(0);
        View time = activity.findViewById(R.id.time_current);

        activity.findViewById(R.id.pause).performClick();
        driver.settle();
        ShadowLooper.idleMainLooper(Blinker.INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());

        activity.findViewById(R.id.play).performClick();
        driver.settle();
        ShadowLooper.idleMainLooper(3 * Blinker.INTERVAL_MILLIS, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());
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

    AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    String rowTitle(int position) {
        return text(row(position), R.id.row_title);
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

    /** Chooses "Track info" on the row and returns the info dialog's content once it shows. */
    View trackInfo(int row) throws InterruptedException {
        chooseFromRowMenu(row, app.getString(R.string.audio_context_menu_track_info));
        waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.title_text) != null);
        return shownDialog().findViewById(R.id.scrollview);
    }

    /** The dialog on top, if it shows. */
    static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
