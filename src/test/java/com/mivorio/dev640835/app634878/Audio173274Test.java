/*
 * Drives Audio173274 through ScreenDriver. One test reuses the shared asset-info check. One
 * compares the intents started by two share actions chosen from row menus. One starts the screen
 * twice: the first run sets shuffle and repeat from the menu and is finished, and the second run
 * checks which playlist-manager actions follow a tap.
 */
package com.mivorio.dev640835.app634878;

import static com.mivorio.dev640835.app634878.ScreenDriver.checkAssetInfoShowsTheTitleTagUnderTheTitle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The branches Audio173274 rests on: track info of an asset, the share text, and the shuffle and
 * repeat modes kept across a restart, where the saved list is loaded. Its playlist starts with an asset and holds a stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio173274Test {
    private static final String SCREEN = "Audio173274";
    /**
     * Prefix of the playlist manager's actions; the restart test appends LOAD and EXPAND to it and
     * looks for them among the actions the driver recorded.
     */
    private static final String MANAGER = "com.mivorio.dev640835.app634878.Audio173274.PlaylistManager.action.";

    @Test
    public void trackInfoOfAnAssetShowsItsTitleTagAndDescription() throws Exception {
        checkAssetInfoShowsTheTitleTagUnderTheTitle(SCREEN);
    }

    @Test
    public void shareSendsTheTrackTitleAndForAStreamItsAddress() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Audio173274 screen = driver.start(SCREEN);
        PlaylistAdapter adapter = (PlaylistAdapter) driver.list().getAdapter();
        String share = screen.getString(R.string.audio_context_menu_share);

        driver.chooseFromRowMenu(0, share);
        // getNextStartedActivity takes the next started intent off the queue, so the asset's
        // intent must be read before the second share is chosen.
        Intent asset = shadowOf(screen).getNextStartedActivity();
        // Finds the first shareable row; the loop has no bound, so it needs at least one shareable
        // item in the playlist.
        int streamRow = 0;
        while (!adapter.getItem(streamRow).isShareable()) {
            streamRow++;
        }
        driver.chooseFromRowMenu(streamRow, share);
        Intent stream = shadowOf(screen).getNextStartedActivity();

        assertEquals(Intent.ACTION_SEND, asset.getAction());
        // An asset's share text is the title alone; for the stream row, a space and its uri follow
        // the title.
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
        // The first screen is finished before a second driver starts the same screen, so the
        // second start sees only what the first left behind.
        first.finish();

        ScreenDriver second = new ScreenDriver();
        second.start(SCREEN);
        AudioItem item = second.item(0);
        second.registerAsset(SCREEN, item.uri);
        second.tapRow(0);

        // On a restart the saved list is loaded (LOAD), not sent through EXPAND, and the shuffle
        // and repeat modes chosen before come back with it.
        assertTrue(second.actions.contains(MANAGER + "LOAD"));
        assertFalse(second.actions.contains(MANAGER + "EXPAND"));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, second.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, second.audioService.getRepeatMode());
    }
}
