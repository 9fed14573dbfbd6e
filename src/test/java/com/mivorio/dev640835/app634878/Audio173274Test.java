package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * The branches Audio173274 rests on: track info of an asset, the share text, and the shuffle and
 * repeat modes kept across a restart, where the saved list is loaded. Its playlist starts with an asset and holds a stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173274Test {
    private static final String SCREEN = "Audio173274";
    private static final String MANAGER = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.action.";

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTitleTagAndDescription() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Audio173274 screen = driver.start(SCREEN);
        AudioItem item = ((PlaylistAdapter) driver.list().getAdapter()).getItem(0);
        // The screen opens its own descriptor: key the tags by the asset's offset only.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor afd = driver.app.getAssets().openFd(SCREEN + "/" + item.uri)) {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(afd.getFileDescriptor(),
                    afd.getStartOffset(), afd.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone tag");
        }

        driver.chooseFromRowMenu(0, screen.getString(R.string.audio_context_menu_track_info));
        ScreenDriver.waitFor(() -> ScreenDriver.shownDialog() != null
                && ScreenDriver.shownDialog().findViewById(R.id.title_text) != null);

        View info = ScreenDriver.shownDialog().findViewById(R.id.scrollview);
        assertEquals(item.title + "\n\nTone tag", text(info, R.id.title_text));
        assertEquals(item.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void shareSendsTheTrackTitleAndForAStreamItsAddress() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Audio173274 screen = driver.start(SCREEN);
        PlaylistAdapter adapter = (PlaylistAdapter) driver.list().getAdapter();
        String share = screen.getString(R.string.audio_context_menu_share);

        driver.chooseFromRowMenu(0, share);
        Intent asset = shadowOf(screen).getNextStartedActivity();
        int streamRow = 0;
        while (!adapter.getItem(streamRow).isShareable()) {
            streamRow++;
        }
        driver.chooseFromRowMenu(streamRow, share);
        Intent stream = shadowOf(screen).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, asset.getAction());
        assertEquals("Listening to " + adapter.getItem(0).title, asset.getStringExtra(Intent.EXTRA_TEXT));
        AudioItem item = adapter.getItem(streamRow);
        assertEquals("Listening to " + item.title + " " + item.uri, stream.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theListIsLoadedAgainWithItsShuffleAndRepeatOnARestart() throws Exception {
        ScreenDriver first = new ScreenDriver();
        Audio173274 screen = first.start(SCREEN);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        first.finish();

        ScreenDriver second = new ScreenDriver();
        second.start(SCREEN);
        AudioItem item = ((PlaylistAdapter) second.list().getAdapter()).getItem(0);
        second.registerAsset(SCREEN, item.uri);
        second.tapRow(0);

        assertTrue(second.actions.contains(MANAGER + "LOAD"));
        assertFalse(second.actions.contains(MANAGER + "EXPAND"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, second.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, second.audioService.getRepeatMode());
    }
}
