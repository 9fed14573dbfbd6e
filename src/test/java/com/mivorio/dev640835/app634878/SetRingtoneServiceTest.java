/*
 * Tests the ringtone-setting service under Robolectric by running it the way a screen's context
 * menu starts it and checking what it leaves behind. setUp puts a recording content provider in
 * place of the media store and registers a receiver that keeps each broadcast's action, minus
 * PREFIX, in broadcasts. start() builds the intent, runs the service and waits for exactly one new
 * broadcast, then checks that the service stopped itself. One test sets an asset track as
 * ringtone, notification and alarm in turn. The other points a remote track at a local server that
 * answers 404 and expects an ERROR broadcast with nothing inserted.
 */
package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * The assets folder the service is told to read from; the first test also reads FOLDER/ASSET
     * directly to compare the copied bytes.
     */
    private static final String FOLDER = "Audio173261";
    private static final String ASSET = "tone1.mp3";
    /**
     * Every extra key and broadcast action starts with this, so the receiver strips it and
     * broadcasts holds bare names such as "RINGTONE_SET" or "ERROR".
     */
    private static final String PREFIX = "com.mivorio.dev640835.app634878.SetRingtoneService.";

    /** Stand-in for the device's media store: keeps the inserted rows, types them by MIME_TYPE. */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Rows in insert order: the row at index i is the one whose id is i + 1.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Ids count from 1 by insert order, e.g. the second insert returns the given uri with
            // /2 appended; the first test builds the expected default-sound uri the same way.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            int id = (int) ContentUris.parseId(uri);
            // Maps an id back to its row: after two inserts, id 2 gives rows.get(1)'s MIME_TYPE,
            // while id 0 or 3 gives null.
            return id >= 1 && id <= rows.size() ? rows.get(id - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private Application app;
    private MediaStoreStandIn mediaStore;
    private HttpServer server;
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        mediaStore = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // The screens' receiver filter.
        IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips PREFIX, so "...SetRingtoneService.ERROR" is recorded as "ERROR".
                broadcasts.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
    }

    @After
    public void stopServer() {
        // Only the remote test starts a server, so the other test leaves this null.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the service as a screen's context menu does, and waits for its broadcast. */
    private ServiceController<SetRingtoneService> start(AudioItem item, int type) throws InterruptedException {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(PREFIX + "AUDIO_ITEM", item);
        intent.putExtra(PREFIX + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
        // Counted before the service starts, so the wait below looks for exactly one broadcast
        // from this run, even when earlier runs already added some.
        int before = broadcasts.size();
        ServiceController<SetRingtoneService> controller =
                Robolectric.buildService(SetRingtoneService.class, intent).create().startCommand(0, 1);
        // Polls for up to ten seconds, idling the main looper so a broadcast sent from the
        // service's worker gets delivered, and sleeping so that worker can run.
        long end = System.currentTimeMillis() + 10000;
        while (broadcasts.size() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(before + 1, broadcasts.size());
        // The service must end itself once it has broadcast.
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        return controller;
    }

    @Test
    public void assetTrackBecomesTheDefaultSoundOfEachType() throws Exception {
        byte[] asset;
        try (InputStream in = app.getAssets().open(FOLDER + "/" + ASSET)) {
            asset = in.readAllBytes();
        }
        // The three arrays are parallel: index i gives a sound type, its public folder and its
        // media-store flag.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] dirs = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM};

        // The three runs share one provider and one broadcast list, so run i adds broadcast i and
        // row i + 1; e.g. i = 1 (notification) checks broadcasts.get(1) and id 2.
        for (int i = 0; i < types.length; i++) {
            start(new AudioItem(ASSET, "Tone", "", AudioItem.TrackType.ASSET), types[i]);

            assertEquals("RINGTONE_SET", broadcasts.get(i));
            assertEquals(i + 1, mediaStore.rows.size());
            Uri entry = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1);
            assertEquals(entry, RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
            ContentValues row = mediaStore.rows.get(i);
            for (int f = 0; f < flags.length; f++) {
                // Only the flag for this run's type is true: for i = 2 (alarm), IS_RINGTONE and
                // IS_NOTIFICATION are false and IS_ALARM is true.
                assertEquals(flags[f], f == i, row.getAsBoolean(flags[f]));
            }
            assertEquals("Tone", row.getAsString(MediaStore.MediaColumns.TITLE));
            // DATA names the copied file, which must sit in the public folder for the type and
            // hold the asset's exact bytes.
            File copy = new File(row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals(Environment.getExternalStoragePublicDirectory(dirs[i]), copy.getParentFile());
            assertArrayEquals(asset, Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void remoteTrackWhoseAddressFailsGivesError() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below to build the url.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Every path answers 404 with no body (length -1).
        server.createContext("/", exchange -> exchange.sendResponseHeaders(404, -1));
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/gone.mp3";

        start(new AudioItem(url, "Gone", "", AudioItem.TrackType.REMOTE), RingtoneManager.TYPE_RINGTONE);

        // Exactly one ERROR broadcast, no media-store row, and no default ringtone set.
        assertEquals("[ERROR]", broadcasts.toString());
        assertEquals(0, mediaStore.rows.size());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
