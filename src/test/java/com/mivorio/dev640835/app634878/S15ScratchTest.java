package com.mivorio.dev640835.app634878;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Temporary exploration of screens 87, 88, 90 (s15); deleted before the report. */
@RunWith(RobolectricTestRunner.class)
public class S15ScratchTest {

    @After
    public void tearDown() {
        DataSource.reset();
    }

    private static void log(String s) {
        System.out.println("S15: " + s);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private void explore(String screen) throws Exception {
        ScreenDriver driver = new ScreenDriver();
        Activity activity = driver.start(screen);
        PlaylistAdapter adapter = (PlaylistAdapter) driver.list().getAdapter();
        for (int i = 0; i < 3; i++) {
            driver.registerAsset(screen, adapter.getItem(i).uri);
        }
        AudioService s = driver.audioService;
        driver.tapRow(0);
        log(screen + " tap0 playing=" + s.isPlaying() + " idx=" + s.getPlaylist().getCurrentIndex());
        activity.findViewById(R.id.pause).performClick(); driver.settle();
        log(screen + " pause paused=" + s.isPaused());
        activity.findViewById(R.id.play).performClick(); driver.settle();
        log(screen + " play playing=" + s.isPlaying());
        activity.findViewById(R.id.next).performClick(); driver.settle();
        log(screen + " next idx=" + s.getPlaylist().getCurrentIndex() + " title=" + text(activity.getWindow().getDecorView(), R.id.track_title));
        activity.findViewById(R.id.prev).performClick(); driver.settle();
        log(screen + " prev idx=" + s.getPlaylist().getCurrentIndex());
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        log(screen + " seekbar max=" + bar.getMax() + " enabled=" + bar.isEnabled());
        shadowOf(bar).getOnSeekBarChangeListener().onStartTrackingTouch(bar);
        bar.setProgress(1500);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 1500, true);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        driver.settle();
        log(screen + " seek pos=" + s.getPosition());
        shadowOf(activity).clickMenuItem(R.id.stop); driver.settle();
        log(screen + " stop stopped=" + s.isStopped());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_on); driver.settle();
        log(screen + " shuffle=" + s.getShuffleMode() + " toast=" + ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off); driver.settle();
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all); driver.settle();
        log(screen + " repeat=" + s.getRepeatMode() + " toast=" + ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track); driver.settle();
        log(screen + " goto toast=" + ShadowToast.getTextOfLatestToast());
        boolean refreshed = shadowOf(activity).clickMenuItem(R.id.refresh); driver.settle();
        log(screen + " refresh " + refreshed + " actions=" + driver.actions + " count=" + adapter.getItemCount());
        driver.tapRow(1);
        shadowOf(activity).clickMenuItem(R.id.share); driver.settle();
        Intent share = shadowOf(activity).getNextStartedActivity();
        log(screen + " share " + (share == null ? null : share.getStringExtra(Intent.EXTRA_TEXT)));
        driver.chooseFromRowMenu(2, activity.getString(R.string.audio_context_menu_share));
        share = shadowOf(activity).getNextStartedActivity();
        log(screen + " rowshare " + (share == null ? null : share.getStringExtra(Intent.EXTRA_TEXT)));
        driver.chooseFromRowMenu(4, activity.getString(R.string.audio_context_menu_share));
        share = shadowOf(activity).getNextStartedActivity();
        log(screen + " rowshare4 " + (share == null ? null : share.getStringExtra(Intent.EXTRA_TEXT)));

        AudioItem item = adapter.getItem(0);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor afd = driver.app.getAssets().openFd(screen + "/" + item.uri);
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tag title");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tag artist");
        driver.chooseFromRowMenu(0, activity.getString(R.string.audio_context_menu_track_info));
        ScreenDriver.waitFor(() -> ScreenDriver.shownDialog() != null
                && ScreenDriver.shownDialog().findViewById(R.id.title_text) != null);
        View info = ScreenDriver.shownDialog().findViewById(R.id.scrollview);
        log(screen + " info title=" + text(info, R.id.title_text).replace("\n", "|") + " artist=" + text(info, R.id.artist_text)
                + " desc=" + text(info, R.id.description_text) + " sc=" + text(info, R.id.shoutcast_text)
                + " scvis=" + info.findViewById(R.id.shoutcast_text).getVisibility());
        ScreenDriver.shownDialog().dismiss();

        try {
            driver.chooseFromRowMenu(1, activity.getString(R.string.audio_context_menu_ringtone));
            log(screen + " ringtone entry present");
        } catch (AssertionError e) {
            log(screen + " ringtone " + e.getMessage());
        }
        int live = 0;
        while (!adapter.getItem(live).type.isLive()) live++;
        driver.chooseFromRowMenu(live, activity.getString(R.string.audio_context_menu_track_info));
        log(screen + " live row=" + live + " latest=" + org.robolectric.shadows.ShadowDialog.getLatestDialog() + " shown=" + ScreenDriver.shownDialog());
        ScreenDriver.waitFor(() -> ScreenDriver.shownDialog() != null
                && ScreenDriver.shownDialog().findViewById(R.id.title_text) != null);
        info = ScreenDriver.shownDialog().findViewById(R.id.scrollview);
        log(screen + " after latest=" + ScreenDriver.shownDialog()); log(screen + " liveinfo title=" + text(info, R.id.title_text) + " scvis=" + info.findViewById(R.id.shoutcast_text).getVisibility());
        ScreenDriver.shownDialog().dismiss();
        driver.chooseFromRowMenu(3, activity.getString(R.string.audio_context_menu_track_info));
        ScreenDriver.waitFor(() -> ScreenDriver.shownDialog() != null
                && ScreenDriver.shownDialog().findViewById(R.id.title_text) != null);
        info = ScreenDriver.shownDialog().findViewById(R.id.scrollview);
        log(screen + " remoteinfo title=" + text(info, R.id.title_text) + " toast=" + ShadowToast.getTextOfLatestToast());
        ScreenDriver.shownDialog().dismiss();
        driver.finish();
    }

    @Test
    public void s87() throws Exception {
        explore("Audio173287");
    }

    @Test
    public void s88() throws Exception {
        explore("Audio173288");
    }

    @Test
    public void s90() throws Exception {
        explore("Audio173290");
    }
}
