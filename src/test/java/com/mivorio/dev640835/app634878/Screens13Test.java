package com.mivorio.dev640835.app634878;

import static com.mivorio.dev640835.app634878.ScreenDriver.assertTags;
import static com.mivorio.dev640835.app634878.ScreenDriver.checkAssetInfoShowsTheTitleTagUnderTheTitle;
import static com.mivorio.dev640835.app634878.ScreenDriver.checkPauseBlinksTheTime;
import static com.mivorio.dev640835.app634878.ScreenDriver.checkStreamInfoShowsTheSongAndListeners;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where Audio173277, Audio173279 and Audio173282 differ from the screens tested before: each has its
 * own track-info listeners (77: its list-of-results listener; 79: its AudioAsyncTask listeners, which
 * take the file tags one by one; 82: its one-method PendingLoader callbacks), and 79 spells the
 * blinker the other way round.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens13Test {

    @Test
    public void audio173277AssetInfoShowsTheTitleTagUnderTheTitle() throws Exception {
        checkAssetInfoShowsTheTitleTagUnderTheTitle("Audio173277");
    }

    @Test
    public void audio173282AssetInfoShowsTheTitleTagUnderTheTitle() throws Exception {
        checkAssetInfoShowsTheTitleTagUnderTheTitle("Audio173282");
    }

    @Test
    public void audio173279AssetInfoShowsEachTag() throws Exception {
        assertTags(new ScreenDriver().taggedAssetInfo("Audio173279"), "Tag title");
    }

    @Test
    public void audio173279StreamInfoShowsTheSongAndListeners() throws Exception {
        checkStreamInfoShowsTheSongAndListeners("Audio173279");
    }

    @Test
    public void audio173282StreamInfoShowsTheSongAndListeners() throws Exception {
        checkStreamInfoShowsTheSongAndListeners("Audio173282");
    }

    @Test
    public void audio173279PauseBlinksTheTime() throws Exception {
        checkPauseBlinksTheTime("Audio173279");
    }
}
