package com.mivorio.dev640835.app634878;

import static com.mivorio.dev640835.app634878.ScreenDriver.assertTags;
import static com.mivorio.dev640835.app634878.ScreenDriver.checkPauseBlinksTheTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where Audio173269, Audio173270 and Audio173275 differ from the screens tested before: 70 and 75
 * take the file tags one by one (artist, album and year shown), 69 and 75 spell the blinker the
 * other way round.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens12Test {

    @Test
    public void audio173270TrackInfoShowsEachTag() throws Exception {
        assertTags(new ScreenDriver().taggedAssetInfo("Audio173270"), "Tag title");
    }

    @Test
    public void audio173275TrackInfoShowsEachTag() throws Exception {
        assertTags(new ScreenDriver().taggedAssetInfo("Audio173275"), "Tag title");
    }

    @Test
    public void audio173269PauseBlinksTheTime() throws Exception {
        checkPauseBlinksTheTime("Audio173269");
    }

    @Test
    public void audio173275PauseBlinksTheTime() throws Exception {
        checkPauseBlinksTheTime("Audio173275");
    }
}
