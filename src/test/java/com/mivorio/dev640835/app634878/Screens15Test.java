package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Where Audio173287, Audio173288 and Audio173290 differ from the screens tested before: each has its
 * own track-info listeners (87 and 88 inline, wrapping a file's tags; 90 through its helper classes
 * StreamInfoCallback, TrackTagsCallback and Audio173290$18), and 88 spells the blinker the other
 * way round.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens15Test {
    private HttpServer server;

    @After
    public void tearDown() {
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Chooses "Track info" on the row and returns the info dialog's content once it shows. */
    private static View trackInfo(ScreenDriver driver, Activity activity, int row) throws Exception {
        driver.chooseFromRowMenu(row, activity.getString(R.string.audio_context_menu_track_info));
        ScreenDriver.waitFor(() -> ScreenDriver.shownDialog() != null
                && ScreenDriver.shownDialog().findViewById(R.id.title_text) != null);
        return ScreenDriver.shownDialog().findViewById(R.id.scrollview);
    }

    /** Tags the screen's first track (an asset) title/artist/album/year; returns the track. */
    private static AudioItem tagFirstAsset(ScreenDriver driver, String screen) throws Exception {
        AudioItem item = ((PlaylistAdapter) driver.list().getAdapter()).getItem(0);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = driver.app.getAssets().openFd(screen + "/" + item.uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        return item;
    }

    /** 87 and 88 show a file's title tag under the item's title, and no other tag. */
    private static void assetInfoShowsTheTitleTagUnderTheTitle(String screen) throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.start(screen);
        AudioItem item = tagFirstAsset(driver, screen);

        View info = trackInfo(driver, activity, 0);

        assertEquals(item.title + "\n\nTag title", text(info, R.id.title_text));
        assertEquals(item.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void audio173287AssetInfoShowsTheTitleTagUnderTheTitle() throws Exception {
        assetInfoShowsTheTitleTagUnderTheTitle("Audio173287");
    }

    @Test
    public void audio173288AssetInfoShowsTheTitleTagUnderTheTitle() throws Exception {
        assetInfoShowsTheTitleTagUnderTheTitle("Audio173288");
    }

    /** 90 (TrackTagsCallback): artist, album and year tags under the item's own title. */
    @Test
    public void audio173290AssetInfoShowsArtistAlbumAndYearTags() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.start("Audio173290");
        AudioItem item = tagFirstAsset(driver, "Audio173290");

        View info = trackInfo(driver, activity, 0);

        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals("Tag artist", text(info, R.id.artist_text));
        assertEquals("Tag album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(item.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    /** 90 (Audio173290$18): an asset that can't be opened still shows its title and description. */
    @Test
    public void audio173290UnreadableAssetShowsTitleAndDescription() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.start("Audio173290");
        AudioItem item = ((PlaylistAdapter) driver.list().getAdapter()).getItem(0);
        item.uri = "missing.mp3";

        View info = trackInfo(driver, activity, 0);

        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals(item.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** Track info of the live stream, its address pointed at a SHOUTcast-like server on loopback. */
    private void streamInfoShowsTheSongAndListeners(String screen) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] page = "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.start(screen);
        PlaylistAdapter adapter = (PlaylistAdapter) driver.list().getAdapter();
        int row = 0;
        while (!adapter.getItem(row).type.isLive()) {
            row++;
        }
        AudioItem item = adapter.getItem(row);
        item.uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";

        View info = trackInfo(driver, activity, row);

        assertEquals(item.title + "\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals(activity.getString(R.string.metadata_status_online) + "\n"
                + activity.getString(R.string.metadata_current_listeners, 12, 9) + "\n"
                + activity.getString(R.string.metadata_peak_listeners, 40) + "\n"
                + activity.getString(R.string.metadata_max_listeners, 100) + "\n"
                + activity.getString(R.string.metadata_bitrate, 128), text(info, R.id.shoutcast_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void audio173287StreamInfoShowsTheSongAndListeners() throws Exception {
        streamInfoShowsTheSongAndListeners("Audio173287");
    }

    @Test
    public void audio173288StreamInfoShowsTheSongAndListeners() throws Exception {
        streamInfoShowsTheSongAndListeners("Audio173288");
    }

    @Test
    public void audio173290StreamInfoShowsTheSongAndListeners() throws Exception {
        streamInfoShowsTheSongAndListeners("Audio173290");
    }

    /** 88: pausing blinks the current time; playing again shows it steadily. */
    @Test
    public void audio173288PauseBlinksTheTime() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.start("Audio173288");
        AudioItem item = ((PlaylistAdapter) driver.list().getAdapter()).getItem(0);
        driver.registerAsset("Audio173288", item.uri);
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
}
