package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Where Audio173269, Audio173270 and Audio173275 differ from the screens tested before: 70 and 75
 * take the file tags one by one (artist, album and year shown), 69 and 75 spell the blinker the
 * other way round.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens12Test {

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Track info of the screen's first track (an asset tagged title/artist/album/year). */
    private static void trackInfoShowsEachTag(String screen) throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.start(screen);
        AudioItem item = ((PlaylistAdapter) driver.list().getAdapter()).getItem(0);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = driver.app.getAssets().openFd(screen + "/" + item.uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tag album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        driver.chooseFromRowMenu(0, activity.getString(R.string.audio_context_menu_track_info));
        ScreenDriver.waitFor(() -> ScreenDriver.shownDialog() != null
                && ScreenDriver.shownDialog().findViewById(R.id.title_text) != null);

        View info = ScreenDriver.shownDialog().findViewById(R.id.scrollview);
        assertEquals("Tag title", text(info, R.id.title_text));
        assertEquals("Tag artist", text(info, R.id.artist_text));
        assertEquals("Tag album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
        assertEquals(item.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void audio173270TrackInfoShowsEachTag() throws Exception {
        trackInfoShowsEachTag("Audio173270");
    }

    @Test
    public void audio173275TrackInfoShowsEachTag() throws Exception {
        trackInfoShowsEachTag("Audio173275");
    }

    /** Pausing blinks the current time; playing again shows it steadily. */
    private static void pauseBlinksTheTime(String screen) throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.start(screen);
        AudioItem item = ((PlaylistAdapter) driver.list().getAdapter()).getItem(0);
        driver.registerAsset(screen, item.uri);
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

    @Test
    public void audio173269PauseBlinksTheTime() throws Exception {
        pauseBlinksTheTime("Audio173269");
    }

    @Test
    public void audio173275PauseBlinksTheTime() throws Exception {
        pauseBlinksTheTime("Audio173275");
    }
}
