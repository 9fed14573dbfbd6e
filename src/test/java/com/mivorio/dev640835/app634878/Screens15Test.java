package com.mivorio.dev640835.app634878;

import static com.mivorio.dev640835.app634878.ScreenDriver.assertTags;
import static com.mivorio.dev640835.app634878.ScreenDriver.assertTitleAndNoTags;
import static com.mivorio.dev640835.app634878.ScreenDriver.checkAssetInfoShowsTheTitleTagUnderTheTitle;
import static com.mivorio.dev640835.app634878.ScreenDriver.checkPauseBlinksTheTime;
import static com.mivorio.dev640835.app634878.ScreenDriver.checkStreamInfoShowsTheSongAndListeners;
import static com.mivorio.dev640835.app634878.ScreenDriver.text;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where Audio173287, Audio173288 and Audio173290 differ from the screens tested before: each has its
 * own track-info listeners (87 and 88 inline, wrapping a file's tags; 90 through its helper classes
 * StreamInfoCallback, TrackTagsCallback and Audio173290$18), and 88 spells the blinker the other
 * way round.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens15Test {

    @Test
    public void audio173287AssetInfoShowsTheTitleTagUnderTheTitle() throws Exception {
        checkAssetInfoShowsTheTitleTagUnderTheTitle("Audio173287");
    }

    @Test
    public void audio173288AssetInfoShowsTheTitleTagUnderTheTitle() throws Exception {
        checkAssetInfoShowsTheTitleTagUnderTheTitle("Audio173288");
    }

    /** 90 (TrackTagsCallback): artist, album and year tags under the item's own title. */
    @Test
    public void audio173290AssetInfoShowsArtistAlbumAndYearTags() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        assertTags(driver.taggedAssetInfo("Audio173290"), driver.item(0).title);
    }

    /** 90 (Audio173290$18): an asset that can't be opened still shows its title and description. */
    @Test
    public void audio173290UnreadableAssetShowsTitleAndDescription() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        driver.start("Audio173290");
        AudioItem item = driver.item(0);
        item.uri = "missing.mp3";

        View info = driver.trackInfo(0);

        assertTitleAndNoTags(info, item.title);
        assertEquals(item.description, text(info, R.id.description_text));
    }

    @Test
    public void audio173287StreamInfoShowsTheSongAndListeners() throws Exception {
        checkStreamInfoShowsTheSongAndListeners("Audio173287");
    }

    @Test
    public void audio173288StreamInfoShowsTheSongAndListeners() throws Exception {
        checkStreamInfoShowsTheSongAndListeners("Audio173288");
    }

    @Test
    public void audio173290StreamInfoShowsTheSongAndListeners() throws Exception {
        checkStreamInfoShowsTheSongAndListeners("Audio173290");
    }

    @Test
    public void audio173288PauseBlinksTheTime() throws Exception {
        checkPauseBlinksTheTime("Audio173288");
    }
}
