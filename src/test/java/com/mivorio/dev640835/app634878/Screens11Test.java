package com.mivorio.dev640835.app634878;

import static com.mivorio.dev640835.app634878.ScreenDriver.assertTags;
import static com.mivorio.dev640835.app634878.ScreenDriver.checkStreamInfoShowsTheSongAndListeners;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where Audio173261 and Audio173266 differ from the screens tested before: their track info goes
 * through their own helper classes (61: MetadataListener, TrackInfoListener; 66: TrackInfoCallback,
 * RemoteTrackInfoCallback). A file's tags fill artist, album and year under the item's own title;
 * a live stream's status page fills the song and the listener numbers.
 */
@RunWith(RobolectricTestRunner.class)
public class Screens11Test {

    private static void assetInfoShowsArtistAlbumAndYearTags(String screen) throws Exception {
        ScreenDriver driver = new ScreenDriver();
        assertTags(driver.taggedAssetInfo(screen), driver.item(0).title);
    }

    @Test
    public void audio173261AssetInfoShowsArtistAlbumAndYearTags() throws Exception {
        assetInfoShowsArtistAlbumAndYearTags("Audio173261");
    }

    @Test
    public void audio173266AssetInfoShowsArtistAlbumAndYearTags() throws Exception {
        assetInfoShowsArtistAlbumAndYearTags("Audio173266");
    }

    @Test
    public void audio173261StreamInfoShowsTheSongAndListeners() throws Exception {
        checkStreamInfoShowsTheSongAndListeners("Audio173261");
    }

    @Test
    public void audio173266StreamInfoShowsTheSongAndListeners() throws Exception {
        checkStreamInfoShowsTheSongAndListeners("Audio173266");
    }
}
