/*
 * Tests the three background tasks that fetch track info: MetadataTask reads a stream server's
 * status page, while AssetInfoTask and RemoteInfoTask read file tags. Each test hands a task a
 * listener that appends to the shared results and errors lists, then awaitResult idles the main
 * looper until exactly one result has arrived. startServer serves one fixed body at every path and
 * records which paths were asked for. For the tag tasks, Robolectric's
 * ShadowMediaMetadataRetriever is seeded with tags or with an exception for the data source the
 * task will open.
 */
package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** An asset track of a playlist screen (shipped under src/main/assets). */
    static final String ASSET = "Audio173261/tone1.mp3";

    /**
     * Only the stream tests start a server, so stopServer checks for null.
     */
    private HttpServer server;
    /**
     * Lets a test check which page a task fetched, not just what it got back.
     */
    private final List<String> requested = new ArrayList<>();
    /**
     * Shared by both listener kinds: holds StreamMetadata or TrackInfo, whichever the test's task
     * delivers.
     */
    private final List<Object> results = new ArrayList<>();
    /**
     * Each entry is the code, a space, then the string passed to onError, e.g. the cancellation
     * code followed by "null".
     */
    private final List<String> errors = new ArrayList<>();

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts a SHOUTcast-like server whose every page is body; the stream URL on it. */
    private String startServer(final String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requested.add(exchange.getRequestURI().getPath());
            // ISO_8859_1 turns each character into one byte, so the Content-Length sent matches
            // these ASCII bodies exactly.
            byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // The stream url has path "/;stream.mp3"; the first test expects the task to ask for
        // /7.html instead.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
    }

    private MetadataTask.ResultListener metadataListener() {
        return new MetadataTask.ResultListener() {
            @Override
            public void onResult(StreamMetadata metadata) {
                results.add(metadata);
            }

            @Override
            public void onError(String html, int code) {
                errors.add(code + " " + html);
            }
        };
    }

    private TrackInfoTask.Listener tagListener() {
        return new TrackInfoTask.Listener() {
            @Override
            public void onTrackInfo(TrackInfo info) {
                results.add(info);
            }

            @Override
            public void onError(String html, int code) {
                errors.add(code + " " + html);
            }
        };
    }

    /** Runs the main looper until a result has arrived (tasks work on a background thread). */
    private Object awaitResult() throws InterruptedException {
        // Waits up to ten seconds, because tasks post their results to the main looper from a
        // background thread.
        long end = System.currentTimeMillis() + 10000;
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Exactly one result: a missing one, or a second delivery, fails here.
        assertEquals(1, results.size());
        return results.get(0);
    }

    @Test
    public void metadataTaskParsesTheStatusPageOfTheStreamServer() throws Exception {
        // The test expects six leading numbers and the rest as the song with its commas kept and
        // &amp; unescaped: 12 current, 1 online, 40 peak, 100 max, 9 unique, 128 bitrate, then
        // "Artist - Song, Live & Loud".
        String stream = startServer("<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Artist - Song, Live &amp; Loud</body></html>");

        new MetadataTask(metadataListener()).execute(stream);
        StreamMetadata metadata = (StreamMetadata) awaitResult();

        assertEquals("[/7.html]", requested.toString());
        assertEquals("[]", errors.toString());
        assertEquals(12, metadata.currentListeners);
        assertEquals(1, metadata.online);
        assertEquals(40, metadata.peakListeners);
        assertEquals(100, metadata.maxListeners);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals(128, metadata.bitrate);
        assertEquals("Artist - Song, Live & Loud", metadata.getSongTitle());
    }

    @Test
    public void metadataTaskReportsAPageThatIsNotAStatusPage() throws Exception {
        String stream = startServer("<html><body>Welcome to my web site</body></html>");

        new MetadataTask(metadataListener()).execute(stream);

        // A page that isn't a status page still yields a result, the very StreamMetadata.empty()
        // instance, together with an error carrying the stream url.
        assertSame(StreamMetadata.empty(), awaitResult());
        assertEquals("[" + TrackInfoTask.ERROR_NOT_STATUS_PAGE + " " + stream + "]", errors.toString());
    }

    @Test
    public void cancelledTaskReportsOnlyTheCancellation() throws Exception {
        String stream = startServer("1,1,1,1,1,128,Song");
        MetadataTask task = new MetadataTask(metadataListener());
        // Cancelled before execute: the test then waits on errors, not results, and expects only
        // the cancellation code with null html and no result at all.
        task.cancel(true);
        task.execute(stream);

        long end = System.currentTimeMillis() + 10000;
        while (errors.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("[" + TrackInfoTask.ERROR_CANCELLED + " null]", errors.toString());
        assertEquals(0, results.size());
    }

    @Test
    public void assetInfoTaskReadsTheTagsOfAnAsset() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd(ASSET);
        // The shadow keys its seeded metadata on this data source, so it is built from the same
        // descriptor, offset and length that are passed to the task.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

        new AssetInfoTask(tagListener()).execute(afd);
        TrackInfo info = (TrackInfo) awaitResult();

        assertEquals("[]", errors.toString());
        assertEquals("Tone", info.title);
        assertEquals("Sox", info.artist);
        // No album was seeded, and the test expects an empty string for it rather than null.
        assertEquals("", info.album);
        assertEquals("2024", info.year);
    }

    @Test
    public void remoteInfoTaskReportsAnAddressThatFails() throws Exception {
        // The shadow throws for this address as seeded below, so the address itself is not
        // expected to answer.
        String url = "http://127.0.0.1:9/missing.mp3";
        // What the device's retriever does for an address it can't open.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
                new IllegalArgumentException("setDataSource failed"));

        new RemoteInfoTask(tagListener()).execute(url);
        TrackInfo info = (TrackInfo) awaitResult();

        assertEquals("[" + TrackInfoTask.ERROR_IO + " " + url + "]", errors.toString());
        // A failed address still delivers a TrackInfo, with empty strings, alongside an error that
        // carries the url.
        assertNotNull(info);
        assertEquals("", info.title);
        assertEquals("", info.artist);
    }
}
