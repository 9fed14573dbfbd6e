/*
 * Starts each screen's playlist manager service under Robolectric with the intents the screens
 * send, and checks the broadcasts it sends, the playlist it holds in a static and the JSON file it
 * writes. Each test loops over SCREENS: manager() resolves the service class by name, intent() and
 * start() build and start it, and await() idles the loopers and polls the application's recorded
 * broadcasts until the expected action appears. The playlist goes in through a static setter and
 * comes out through a static getter, both found by signature, so expandIntent() must set the
 * template before EXPAND is started. Recorded broadcasts persist between steps, so steps that
 * await the same action twice clear them in between.
 */
package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

/**
 * All 22 playlist managers, started with the intents the screens send (actions
 * "…AudioNNNNNN.PlaylistManager.action.X", extras "…PlaylistManager.extra.Y").
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Package prefix; joined with a screen name it gives the manager class, its action and
     * broadcast prefixes, and the owner class name.
     */
    private static final String P = "com.mivorio.dev640835.app634878.";
    /**
     * Unlike actions and broadcasts, the extra keys carry no screen name, so every manager reads
     * and writes the same keys.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Each name must resolve to a class named P + name + "_PlaylistManager", or manager() throws
     * before any check runs.
     */
    private static final String[] SCREENS = {"Audio163519", "Audio173261", "Audio173262", "Audio173266",
            "Audio173269", "Audio173270", "Audio173274", "Audio173275", "Audio173277", "Audio173279", "Audio173281",
            "Audio173282", "Audio173283", "Audio173284", "Audio173285", "Audio173287", "Audio173288", "Audio173289",
            "Audio173290", "Audio173291", "Audio173292", "Audio173293"};

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    private static Class<? extends Service> manager(String screen) throws Exception {
        // Throws ClassNotFoundException for an unknown screen and ClassCastException if the class
        // is not a Service.
        return Class.forName(P + screen + "_PlaylistManager").asSubclass(Service.class);
    }

    /** The manager's static that takes (setter) or gives (getter) the shared playlist. */
    private static Method playlistStatic(String screen, boolean setter) throws Exception {
        Method found = null;
        // Matches by signature, not name: the setter is a static void method taking one Playlist,
        // and the getter is a static method taking nothing and returning Playlist.
        for (Method m : manager(screen).getDeclaredMethods()) {
            boolean isSetter = m.getReturnType() == void.class && m.getParameterTypes().length == 1
                    && m.getParameterTypes()[0] == Playlist.class;
            boolean isGetter = m.getReturnType() == Playlist.class && m.getParameterTypes().length == 0;
            if (Modifier.isStatic(m.getModifiers()) && (setter ? isSetter : isGetter)) {
                // Fails if a second method fits, so the chosen static is never ambiguous.
                assertNull(screen + ": one playlist static", found);
                found = m;
            }
        }
        assertNotNull(screen, found);
        // Lets a private static be invoked with a null receiver.
        found.setAccessible(true);
        return found;
    }

    /** Screen's own arrays; the three managers without a screen in the app use Audio173274's. */
    private int array(String screen, String kind) {
        // getIdentifier gives 0 when the resource is missing; "Audio163519" first tries
        // "Audio163519_track_files", then falls back to "Audio173274_track_files".
        int id = app.getResources().getIdentifier(screen + "_track_" + kind, "array", app.getPackageName());
        return id != 0 ? id : app.getResources().getIdentifier("Audio173274_track_" + kind, "array", app.getPackageName());
    }

    private static String key(String screen) {
        // substring(5) drops "Audio", so "Audio173274" gives
        // "Audio173274/playlist_634878_640835_173274"; the expand test expects the part before the
        // slash as the playlist's folder.
        return screen + "/playlist_634878_640835_" + screen.substring(5);
    }

    private Intent intent(String screen, String action) throws Exception {
        // Sets both the screen-specific action and an explicit component, so the intent reaches
        // this manager.
        return new Intent(P + screen + ".PlaylistManager.action." + action, null, app, manager(screen));
    }

    private ServiceController<? extends Service> start(String screen, Intent intent) throws Exception {
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        return Robolectric.buildService(manager(screen), intent).create().startCommand(0, 1);
    }

    /** Idles the loopers until the manager of screen has sent broadcast; returns it. */
    private Intent await(String screen, String broadcast) throws Exception {
        String action = P + screen + ".PlaylistManager.broadcast." + broadcast;
        // At most 300 rounds with a 10 ms sleep each, about 3 s. The sleep lets work outside the
        // loopers finish before the next idle.
        for (int i = 0; i < 300; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // Returns the first matching broadcast in the order it was sent, so an older one with
            // the same action wins unless it has been cleared.
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (action.equals(sent.getAction())) {
                    return sent;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(screen + ": no broadcast " + broadcast);
    }

    /** EXPAND as the screens send it: the template through the static setter, the arrays by id. */
    private Intent expandIntent(String screen) throws Exception {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(app);
        template.name = key(screen);
        template.autoLoadMode = Playlist.AutoLoadMode.AUTOMATIC;
        template.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        template.repeatMode = Playlist.RepeatMode.OFF;
        template.ownerClassName = P + screen;
        // The static is set before the intent is built and started, so the manager already holds
        // the template when EXPAND runs.
        playlistStatic(screen, true).invoke(null, template.build());
        Intent extras = intent(screen, "EXPAND");
        // Resource ids are passed rather than arrays, and these are the fallback ids for screens
        // without arrays of their own.
        extras.putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"));
        extras.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"));
        extras.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"));
        extras.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
        extras.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        extras.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return extras;
    }

    private void load(String screen) throws Exception {
        Intent intent = intent(screen, "LOAD");
        intent.putExtra(EXTRA + "FILENAME", screen + "_playlist.json");
        // 86400000 ms is 24 hours; the stale case below writes a timestamp older than that.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        start(screen, intent);
    }

    @Test
    public void expandGivesThePlaylistTheBroadcastAndTheSavedFile() throws Exception {
        for (String screen : SCREENS) {
            start(screen, expandIntent(screen));
            // The expand broadcast must name the playlist by the template's key.
            assertEquals(screen, key(screen), await(screen, "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
            Playlist playlist = (Playlist) playlistStatic(screen, false).invoke(null);
            String[] files = app.getResources().getStringArray(array(screen, "files"));
            assertEquals(screen, files.length, playlist.size());
            assertEquals(screen, screen, playlist.folder);
            assertEquals(screen, files[0], playlist.getItem(0).uri);
            // SAVE_AFTER_EXPANDING is true, so a save broadcast follows, and the file must exist
            // under the app's files directory.
            await(screen, "PLAYLIST_SAVED");
            assertTrue(screen, new File(app.getFilesDir(), screen + "_playlist.json").isFile());
        }
    }

    @Test
    public void loadGivesFreshStaleAndNotFound() throws Exception {
        for (String screen : SCREENS) {
            // Writes a two-item playlist directly, its second item typed "live", under the same
            // file name that load() asks for.
            Playlist saved = new Playlist.PlaylistExpander(key(screen), "t").expand(new String[] {"a.mp3", "http://x/"},
                    null, null, new String[] {"asset", "live"}).build();
            new Playlist.PlaylistLoader(saved).save(app, screen + "_playlist.json");
            load(screen);
            await(screen, "PLAYLIST_LOADED");
            Playlist loaded = (Playlist) playlistStatic(screen, false).invoke(null);
            assertTrue(screen, loaded.matches(saved));
            assertTrue(screen, loaded.getItem(1).type.isLive());
            // Cleared so the later awaits on PLAYLIST_NOT_LOADED cannot match anything from this
            // step.
            shadowOf(app).clearBroadcastIntents();

            File file = new File(app.getFilesDir(), screen + "_playlist.json");
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Backdates the file by 2 × 86400000 = 172800000 ms, past the 86400000 ms maximum age,
            // so the load must report STALE.
            json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
            Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
            load(screen);
            assertEquals(screen, "STALE", await(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            // Without this clear, the NOT_FOUND await below would return the earlier STALE
            // broadcast first.
            shadowOf(app).clearBroadcastIntents();

            assertTrue(file.delete());
            load(screen);
            assertEquals(screen, "NOT_FOUND", await(screen, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
            shadowOf(app).clearBroadcastIntents();
        }
    }

    @Test
    public void cancelStopsTheNextExpansion() throws Exception {
        for (String screen : SCREENS) {
            // CANCEL goes to a fresh instance; then the same instance gets EXPAND with start id 2,
            // which must end in a CANCELLED_EXPANDING error.
            ServiceController<? extends Service> controller = start(screen, intent(screen, "CANCEL"));
            controller.withIntent(expandIntent(screen)).startCommand(0, 2);
            Intent error = await(screen, "ERROR");
            assertEquals(screen, "CANCELLED_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
            // Idles once more so that any later second ERROR is recorded before counting.
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            int errors = 0;
            for (Intent sent : shadowOf(app).getBroadcastIntents()) {
                if (error.getAction().equals(sent.getAction())) {
                    errors++;
                }
            }
            assertEquals(screen + ": the cancel is reported once", 1, errors);
            shadowOf(app).clearBroadcastIntents();
        }
    }
}
