/*
 * Starts AudioCacheService with the intents the screens send, then pumps the services it starts
 * and all loopers until the awaited broadcast appears. A loopback HttpServer on a free port serves
 * /track.mp3 as fixed audio bytes and counts each hit. It serves /page.mp3 as an HTML page.
 * Downloads, refusals, deletes, and saving then reloading the cache index are checked against real
 * files. setUp mounts external storage, and one test removes it again.
 */
package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * AudioCacheService driven by the intents the screens send; its FileDownloader, AudioCacheSaver and
 * AudioCacheLoader are run as it starts them, against a loopback HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix of every action, broadcast and extra name the service uses.
     */
    private static final String P = "com.mivorio.dev640835.app634878";
    /**
     * Body served for /track.mp3; downloaded files are compared with it byte for byte.
     */
    private static final byte[] AUDIO = "ID3 pretend mp3 body".getBytes();

    /**
     * Hits on /track.mp3; a second DOWNLOAD of a cached URL must leave this at 1.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    /**
     * Rises with each send, so every startCommand gets a new start id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Mounted storage lets a download start; noDownloadStartsWithoutCacheStorage switches it
        // to removed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, which url() reads back; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", exchange -> {
            requests.incrementAndGet();
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // The declared length equals AUDIO's, so the client gets a fixed-length body.
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(AUDIO);
            }
        });
        server.createContext("/page.mp3", exchange -> {
            byte[] html = "<html>Not found</html>".getBytes();
            // A 200 status with an HTML content type under an .mp3 path;
            // anHtmlAnswerIsRefusedWithError expects ERROR even though the status is success.
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, html.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(html);
            }
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        // Only created here; each send delivers a start command to this same instance.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        // Delay 0 stops the server without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Starts AudioCacheService as the screens do: action AudioCache.action.X, one extra. */
    private void send(String action, String extra, String value) {
        // For DOWNLOAD the action is P + ".AudioCache.action.DOWNLOAD", and the extra FROM_URI
        // becomes P + ".extra.FROM_URI".
        Intent intent = new Intent(P + ".AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + ".extra." + extra, value);
        // withIntent sets the intent the controller hands to onStartCommand.
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Runs the services AudioCacheService starts and idles all loopers until the count-th
     * AudioCache broadcast of the action has been sent; returns it.
     */
    private Intent await(String action, int count) throws Exception {
        String fullAction = P + ".AudioCache.broadcast." + action;
        // 500 rounds with 10 ms sleeps give the work about five seconds of sleep before the
        // AssertionError.
        for (int i = 0; i < 500; i++) {
            Intent started;
            // Robolectric only records services started with startService. Each queued one is
            // built here and given one start command, which is what actually runs the downloader,
            // saver and loader.
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                Class<?> cls = Class.forName(started.getComponent().getClassName());
                Robolectric.buildService(cls.asSubclass(android.app.Service.class), started).create().startCommand(0, 1);
            }
            // Background loopers are idled before the main looper, so results they post to the
            // main thread run in the same round.
            for (Looper looper : ShadowLooper.getAllLoopers())
                shadowOf(looper).idle();
            shadowOf(Looper.getMainLooper()).idle();
            // getBroadcastIntents keeps every broadcast sent so far, so counting restarts each
            // round. A count of 2 returns the second broadcast with that action.
            int seen = 0;
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            for (Intent intent : sent) {
                if (fullAction.equals(intent.getAction()) && ++seen == count)
                    return intent;
            }
            // Gives threads outside the loopers, such as the server's handler and the network
            // transfer, time to go on.
            Thread.sleep(10);
        }
        throw new AssertionError("no broadcast " + action);
    }

    private File download(String uri) throws Exception {
        send("DOWNLOAD", "FROM_URI", uri);
        Intent downloaded = await("DOWNLOADED", 1);
        // The DOWNLOADED broadcast carries the local file path in TO_PATH.
        return new File(downloaded.getStringExtra(P + ".extra.TO_PATH"));
    }

    @Test
    public void downloadLandsInTheCacheFolderAndASecondIsAlreadyInCache() throws Exception {
        File file = download(url("/track.mp3"));
        // The file lies directly in the cache folder and holds exactly the served bytes.
        assertEquals(CacheSettings.getCacheFolder(), file.getParentFile());
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertTrue(controller.get().isCached(url("/track.mp3")));

        // A second DOWNLOAD of the same URL answers ALREADY_IN_CACHE with the same path, and
        // requests stays at 1, so the file was not fetched again.
        send("DOWNLOAD", "FROM_URI", url("/track.mp3"));
        Intent again = await("ALREADY_IN_CACHE", 1);
        assertEquals(file.getPath(), again.getStringExtra(P + ".extra.TO_PATH"));
        assertEquals(1, requests.get());
    }

    @Test
    public void anHtmlAnswerIsRefusedWithError() throws Exception {
        String uri = url("/page.mp3");
        send("DOWNLOAD", "FROM_URI", uri);
        Intent error = await("ERROR", 1);
        // The ERROR broadcast names the requested URL in FILE and carries a non-empty message.
        assertEquals(uri, error.getStringExtra(P + ".extra.FILE"));
        assertTrue(error.getStringExtra(P + ".extra.ERROR_MESSAGE").length() > 0);
        AudioCacheService service = controller.get();
        assertEquals(CacheItem.CacheItemState.ERROR, service.getState(uri));
        assertFalse(service.isCached(uri));
        // getPath still yields a path for the failed URL, but no file may be left there.
        assertFalse(new File(service.getPath(uri)).exists());
    }

    @Test
    public void noDownloadStartsWithoutCacheStorage() {
        // With storage removed the DOWNLOAD is dropped: no service is started and the URL is not
        // tracked, so nothing is awaited.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        send("DOWNLOAD", "FROM_URI", url("/track.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertFalse(controller.get().contains(url("/track.mp3")));
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = url("/track.mp3");
        File file = download(uri);
        send("DELETE", "FROM_URI", uri);
        await("DELETED", 1);
        assertFalse(file.exists());
        assertFalse(controller.get().isCached(uri));
    }

    @Test
    public void aSavedCacheIndexLoadsBack() throws Exception {
        String uri = url("/track.mp3");
        File file = download(uri);
        // SAVE_CACHE writes the index under this file name, and LOAD_CACHE later reads it back by
        // the same name.
        send("SAVE_CACHE", "FILENAME", "Audio173274_cache.dat");
        await("SAVED", 1);
        // The new instance doesn't contain the URL until LOAD_CACHE has read the saved index.
        controller.destroy();

        controller = Robolectric.buildService(AudioCacheService.class).create();
        assertFalse(controller.get().contains(uri));
        send("LOAD_CACHE", "FILENAME", "Audio173274_cache.dat");
        await("LOADED", 1);
        AudioCacheService service = controller.get();
        assertTrue(service.isCached(uri));
        // The loaded entry points at the same file, in state DOWNLOADED.
        assertEquals(file.getPath(), service.getPath(uri));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, service.getState(uri));
    }
}
