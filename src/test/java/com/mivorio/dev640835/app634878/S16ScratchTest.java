package com.mivorio.dev640835.app634878;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;
import android.widget.TextView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class S16ScratchTest {
    interface Step { String run() throws Exception; }
    static List<String> log = new ArrayList<>();
    static void step(String name, Step s) {
        try { System.out.println("S16 " + name + ": " + s.run()); }
        catch (Throwable t) { System.out.println("S16 " + name + ": EXC " + t); t.printStackTrace(System.out); }
    }

    void all(String screen) throws Exception {
        ScreenDriver d = new ScreenDriver();
        Activity a = d.start(screen);
        PlaylistAdapter ad = (PlaylistAdapter) d.list().getAdapter();
        for (int i = 0; i < 3; i++) d.registerAsset(screen, ad.getItem(i).uri);
        AudioService s = d.audioService;
        step(screen + " count", () -> "" + ad.getItemCount());
        step(screen + " tap0", () -> { d.tapRow(0); return s.isPlaying() + " " + s.getCurrentItem().title + " | " + ((TextView) a.findViewById(R.id.track_title)).getText(); });
        step(screen + " next", () -> { a.findViewById(R.id.next).performClick(); d.settle(); return s.isPlaying() + " " + s.getCurrentItem().title; });
        step(screen + " prev", () -> { a.findViewById(R.id.prev).performClick(); d.settle(); return s.isPlaying() + " " + s.getCurrentItem().title; });
        step(screen + " pause", () -> { a.findViewById(R.id.pause).performClick(); d.settle(); return "paused=" + s.isPaused() + " playVis=" + a.findViewById(R.id.play).getVisibility(); });
        step(screen + " play", () -> { a.findViewById(R.id.play).performClick(); d.settle(); return "playing=" + s.isPlaying(); });
        step(screen + " seek", () -> { SeekBar sb = (SeekBar) a.findViewById(R.id.seekbar);
            sb.setProgress(1500); d.settle(); return "max=" + sb.getMax() + " pos=" + s.getPosition(); });
        step(screen + " seekL", () -> { SeekBar sb = (SeekBar) a.findViewById(R.id.seekbar);
            android.widget.SeekBar.OnSeekBarChangeListener l = shadowOf(sb).getOnSeekBarChangeListener();
            l.onStartTrackingTouch(sb); sb.setProgress(2000); l.onProgressChanged(sb, 2000, true); l.onStopTrackingTouch(sb); d.settle(); return "pos=" + s.getPosition(); });
        step(screen + " shuffle", () -> { shadowOf(a).clickMenuItem(R.id.shuffle_mode_on); d.settle(); return "" + s.getShuffleMode(); });
        step(screen + " repeat", () -> { shadowOf(a).clickMenuItem(R.id.repeat_mode_all); d.settle(); return "" + s.getRepeatMode(); });
        step(screen + " repeat1", () -> { shadowOf(a).clickMenuItem(R.id.repeat_mode_single); d.settle(); return "" + s.getRepeatMode(); });
        step(screen + " shuffleoff", () -> { shadowOf(a).clickMenuItem(R.id.shuffle_mode_off); d.settle(); return "" + s.getShuffleMode(); });
        step(screen + " goto", () -> { shadowOf(a).clickMenuItem(R.id.goto_current_track); d.settle(); return "ok"; });
        step(screen + " share menu", () -> { shadowOf(a).clickMenuItem(R.id.share); Intent i = shadowOf(a).getNextStartedActivity(); return i == null ? "null" : i.getAction() + " " + i.getStringExtra(Intent.EXTRA_TEXT) + " / " + (i.getParcelableExtra(Intent.EXTRA_INTENT) != null ? ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT) : ""); });
        step(screen + " stop", () -> { shadowOf(a).clickMenuItem(R.id.stop); d.settle(); return "stopped=" + s.isStopped() + " " + s.getPlaybackState(); });
        step(screen + " share row4", () -> { d.chooseFromRowMenu(4, a.getString(R.string.audio_context_menu_share)); Intent i = shadowOf(a).getNextStartedActivity(); return i == null ? "null" : i.getAction() + " " + i.getStringExtra(Intent.EXTRA_TEXT) + " / " + (i.getParcelableExtra(Intent.EXTRA_INTENT) != null ? ((Intent) i.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT) : ""); });
        step(screen + " info0", () -> { d.chooseFromRowMenu(0, a.getString(R.string.audio_context_menu_track_info));
            ScreenDriver.waitFor(() -> ScreenDriver.shownDialog() != null && ScreenDriver.shownDialog().findViewById(R.id.title_text) != null);
            View v = ScreenDriver.shownDialog().findViewById(R.id.scrollview);
            String r = ((TextView) v.findViewById(R.id.title_text)).getText() + " | " + ((TextView) v.findViewById(R.id.description_text)).getText();
            ScreenDriver.shownDialog().dismiss(); return r; });
        for (String f : new String[] {"ringtoneEnabled", "notificationEnabled", "alarmEnabled"}) {
            java.lang.reflect.Field fl = a.getClass().getDeclaredField(f); fl.setAccessible(true); fl.setBoolean(a, true);
        }
        org.robolectric.Robolectric.setupContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class, android.provider.MediaStore.AUTHORITY);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        shadowOf(d.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_SETTINGS);
        for (String m : new String[] {a.getString(R.string.audio_context_menu_ringtone), a.getString(R.string.audio_context_menu_notification_sound), a.getString(R.string.audio_context_menu_alarm_sound)}) {
            step(screen + " " + m, () -> { d.actions.clear(); org.robolectric.shadows.ShadowToast.reset(); d.chooseFromRowMenu(1, m); for (int k = 0; k < 300 && org.robolectric.shadows.ShadowToast.getTextOfLatestToast() == null; k++) { ScreenDriver.idle(); Thread.sleep(10); } android.app.Dialog dg = ScreenDriver.shownDialog(); String msg = dg instanceof android.support.v7.app.AlertDialog ? "v7" : dg instanceof android.app.AlertDialog ? "app" : String.valueOf(dg);
                Intent st = shadowOf(a).getNextStartedActivity();
                return "started=" + (st == null ? null : st.getAction()) + " actions=" + d.actions + " dlg=" + msg + " dialog=" + (ScreenDriver.shownDialog() != null) + " toast=" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast(); });
        }
        step(screen + " refresh", () -> { d.actions.clear(); shadowOf(a).clickMenuItem(R.id.refresh); d.settle(); return "actions=" + d.actions + " count=" + d.list().getAdapter().getItemCount(); });
        step(screen + " finish", () -> { d.finish(); return "ok"; });
    }

    @Test public void a91() throws Exception { all("Audio173291"); }
    @Test public void a92() throws Exception { all("Audio173292"); }
    @Test public void a93() throws Exception { all("Audio173293"); }
}
