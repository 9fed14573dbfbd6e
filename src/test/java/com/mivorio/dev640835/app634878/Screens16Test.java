package com.mivorio.dev640835.app634878;

import static com.mivorio.dev640835.app634878.ScreenDriver.assertTags;
import static com.mivorio.dev640835.app634878.ScreenDriver.assertTitleAndNoTags;
import static com.mivorio.dev640835.app634878.ScreenDriver.checkPauseBlinksTheTime;
import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where Audio173291, Audio173292 and Audio173293 differ from the screens tested before: 92 and 93
 * take a file's tags one by one (93 also a description, else the item's), 91 shows only the item's
 * own title and description for a file, and 93 spells the blinker the other way round.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens16Test {

    @Test
    public void audio173292TrackInfoShowsEachTag() throws Exception {
        assertTags(new ScreenDriver().taggedAssetInfo("Audio173292"), "Tag title");
    }

    @Test
    public void audio173293TrackInfoShowsEachTagAndTheItemsDescription() throws Exception {
        assertTags(new ScreenDriver().taggedAssetInfo("Audio173293"), "Tag title");
    }

    @Test
    public void audio173291TrackInfoOfAFileShowsTheItemNotItsTags() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        View info = driver.taggedAssetInfo("Audio173291");

        assertTitleAndNoTags(info, driver.item(0).title);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void audio173293PauseBlinksTheTime() throws Exception {
        checkPauseBlinksTheTime("Audio173293");
    }
}
