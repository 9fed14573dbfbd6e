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
 * Where Audio173291, Audio173292 and Audio173293 differ from the screens tested before: 92 and 93
 * take a file's tags one by one (93 also a description, else the item's), 91 shows only the item's
 * own title and description for a file, and 93 spells the blinker the other way round.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens16Test {

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** Tags the screen's first track (an asset), chooses "Track info" on it; returns the dialog's content. */
    private static View taggedAssetInfo(String screen) throws Exception {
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
        assertEquals(item.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        return info;
    }

    private static void trackInfoShowsEachTag(String screen) throws Exception {
        View info = taggedAssetInfo(screen);

        assertEquals("Tag title", text(info, R.id.title_text));
        assertEquals("Tag artist", text(info, R.id.artist_text));
        assertEquals("Tag album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));
    }

    @Test
    public void audio173292TrackInfoShowsEachTag() throws Exception {
        trackInfoShowsEachTag("Audio173292");
    }

    @Test
    public void audio173293TrackInfoShowsEachTagAndTheItemsDescription() throws Exception {
        trackInfoShowsEachTag("Audio173293");
    }

    @Test
    public void audio173291TrackInfoOfAFileShowsTheItemNotItsTags() throws Exception {
        View info = taggedAssetInfo("Audio173291");

        assertEquals("Quartz", text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    /** 93: pausing blinks the current time; playing again shows it steadily. */
    @Test
    public void audio173293PauseBlinksTheTime() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.start("Audio173293");
        AudioItem item = ((PlaylistAdapter) driver.list().getAdapter()).getItem(0);
        driver.registerAsset("Audio173293", item.uri);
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
