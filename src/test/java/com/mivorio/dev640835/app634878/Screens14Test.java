package com.mivorio.dev640835.app634878;

import static com.mivorio.dev640835.app634878.ScreenDriver.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Where Audio173283, Audio173284 and Audio173285 differ from the screens tested before: each
 * handles a track whose info can't be read its own way. 83 shows the track's address in a toast,
 * 84 shows the item's own title and description, 85 shows its own messages (also when the
 * progress dialog comes back with no track to read).
 */
@RunWith(RobolectricTestRunner.class)
public class Screens14Test {

    /** Opens screen, points its first (asset) track at a file that isn't packaged, asks for its info. */
    private static AudioItem askInfoOfAMissingAsset(ScreenDriver driver, String screen) throws Exception {
        Activity activity = driver.start(screen);
        AudioItem item = driver.item(0);
        item.uri = "missing.mp3";
        driver.chooseFromRowMenu(0, activity.getString(R.string.audio_context_menu_track_info));
        return item;
    }

    @Test
    public void audio173283ToastsTheAddressOfATrackItCantOpen() throws Exception {
        askInfoOfAMissingAsset(new ScreenDriver(), "Audio173283");

        assertEquals("missing.mp3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void audio173284ShowsTheItemsOwnInfoForATrackItCantOpen() throws Exception {
        AudioItem item = askInfoOfAMissingAsset(new ScreenDriver(), "Audio173284");

        View info = ScreenDriver.shownDialog().findViewById(R.id.scrollview);
        assertEquals(item.title, text(info, R.id.title_text));
        assertEquals(item.description, text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void audio173285ToastsItsOwnMessagesWhenInfoCantBeRead() throws Exception {
        ScreenDriver driver = new ScreenDriver();
        askInfoOfAMissingAsset(driver, "Audio173285");
        Activity activity = driver.controller.get();

        assertEquals(activity.getString(R.string.unable_to_access_track_info), ShadowToast.getTextOfLatestToast());

        // The progress dialog shown again (as after a restart) with no track to read.
        activity.showDialog(3);
        driver.settle();

        assertEquals(activity.getString(R.string.unable_to_determine_stream_type), ShadowToast.getTextOfLatestToast());
    }
}
