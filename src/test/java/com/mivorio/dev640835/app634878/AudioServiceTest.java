/*
 * Drives AudioService and SoundboardService through onStartCommand and checks what they broadcast.
 * The receiver writes each broadcast into events as its action name, with the STATE or
 * ERROR_MESSAGE extra after a colon, so a test can compare whole sequences. setUp builds
 * Audio173261's playlist from resource arrays and gives ShadowMediaPlayer a result for each item.
 * Assets and the live stream get 2000 ms of media, and the remote file gets an IOException. setUp
 * also records the remote and live indices. Each send idles the main looper, so a command's
 * broadcasts are in events when it returns.
 */
package com.mivorio.dev640835.app634878;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * AudioService driven as a screen drives it: bound with the START intent, commands as start intents
 * with the actions of its getters, broadcasts received with the screens' filter. ShadowMediaPlayer
 * stands in for the decoder. Playlist: Audio173261's arrays (2 assets, a remote file, a live stream).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.mivorio.dev640835.app634878.";
    /**
     * Length in ms of each playable item; playToEnd idles 10 ms past it.
     */
    private static final int DURATION = 2000;

    private Context context;
    private final List<String> events = new ArrayList<String>();
    private BroadcastReceiver receiver;
    private AudioService service;
    private Playlist playlist;
    private int startId;
    /**
     * Indices of the remote file and the live stream, found in setUp; they stay -1 if no such item
     * exists.
     */
    private int remote = -1;
    private int live = -1;

    @Before
    public void setUp() throws IOException {
        context = RuntimeEnvironment.getApplication();
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Strips the prefix and appends the extra. For example, PREFIX +
                // "broadcast.STATE_CHANGED" with STATE "Playing" becomes "STATE_CHANGED:Playing".
                String name = intent.getAction().substring((PREFIX + "broadcast.").length());
                if (intent.hasExtra(PREFIX + "extra.STATE")) {
                    name += ":" + intent.getStringExtra(PREFIX + "extra.STATE");
                } else if (intent.hasExtra(PREFIX + "extra.ERROR_MESSAGE")) {
                    name += ":" + intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
                }
                events.add(name);
            }
        };
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.STATE_CHANGED");
        filter.addAction(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(PREFIX + "broadcast.TRACK_CHANGED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        // An intent carrying CATEGORY_DEFAULT matches a filter only if the filter lists that
        // category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(receiver, filter);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.name = "Audio173261/playlist_634878_640835_173261";
        playlist = builder.withResources(context, R.array.Audio173261_track_files, R.array.Audio173261_track_titles,
                R.array.Audio173261_track_descriptions, R.array.Audio173261_track_types).build();
        for (int i = 0; i < playlist.size(); i++) {
            AudioItem item = playlist.getItem(i);
            if (item.isAsset()) {
                // ShadowMediaPlayer looks media info up by data source. Each asset is therefore
                // keyed by the descriptor of folder/uri, which must match how the service opens
                // it.
                AssetFileDescriptor descriptor = context.getAssets().openFd(playlist.folder + "/" + item.uri);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
                descriptor.close();
            } else if (item.type.isLive()) {
                live = i;
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.uri), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            } else {
                remote = i;
                // Preparing the remote file throws, which gives the error path
                // badUrl_broadcastsError checks.
                ShadowMediaPlayer.addException(DataSource.toDataSource(item.uri), new IOException("unknown host"));
            }
        }
        // Arrays of Audio173261: two assets first, then a remote file (example URL) and a live stream last.
        assertTrue(playlist.getItem(0).isAsset() && playlist.getItem(1).isAsset());
        // The live stream must be the last item; endOfTrack_followsRepeatMode plays it to test
        // what happens at the end of the list.
        assertEquals(playlist.size() - 1, live);
    }

    @After
    public void tearDown() {
        context.unregisterReceiver(receiver);
    }

    private <T extends AudioService> T bind(Class<T> serviceClass) {
        // Bound as a screen binds it: the START action and PLAYER_TYPE 0.
        Intent intent = new Intent(PREFIX + "audio.action.START", null, context, serviceClass);
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        T created = Robolectric.buildService(serviceClass, intent).create().get();
        // The binder's serviceReference holds the instance that is configured and returned.
        ServiceBinder<?> binder = (ServiceBinder<?>) created.onBind(intent);
        T bound = serviceClass.cast(binder.serviceReference.get());
        bound.setPlaylist(playlist);
        bound.startPosition = 0;
        // Autoplay is off, so nothing plays until a PLAY command is sent.
        bound.setAutoPlay(false);
        return bound;
    }

    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        // A negative index sends no TRACK_INDEX extra, as used for commands on the current track.
        if (trackIndex >= 0) {
            intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, ++startId);
        // Idling runs what the command posted, so its broadcasts are recorded before send returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playToEnd() {
        events.clear();
        // events is cleared first, so only what follows the end is recorded; DURATION + 10 ms of
        // fake time takes the shadow player past the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION + 10));
    }

    @Test
    public void playsAssetPlaylist_andTakesCommands() {
        service = bind(AudioService.class);

        send(service.getPlayAction(), 0);
        // A fresh play broadcasts the track change, the text change, then Preparing and Playing,
        // in this order.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Playing"), events);
        assertTrue(service.hasTrack());
        assertEquals(playlist.getItem(0).title, service.getNowPlayingText());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        // While playing, the foreground notification shows the title followed by " (playing)".
        assertEquals(playlist.getItem(0).title + " (playing)", shadowOf(notification).getContentText());

        events.clear();
        send(service.getPauseAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Paused"), events);
        // Pausing removes the foreground notification.
        assertNull(shadowOf(service).getLastForegroundNotification());

        events.clear();
        // Playing the paused track again only resumes: just Playing, with no TRACK_CHANGED or
        // Preparing.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("STATE_CHANGED:Playing"), events);

        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isPlaying());

        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        events.clear();
        send(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
        assertFalse(service.hasTrack());
        // After a stop there is no track and the position reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void seek_broadcastsTheSoughtPosition() {
        service = bind(AudioService.class);
        send(service.getPlayAction(), 0);
        final List<Integer> positions = new ArrayList<Integer>();
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.POSITION_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                positions.add(intent.getIntExtra(PREFIX + "extra.SEEK_POSITION", -1));
            }
        }, filter);

        service.seekTo(1500);
        shadowOf(Looper.getMainLooper()).idle();

        // seekTo broadcasts POSITION_CHANGED once, with the requested 1500 in SEEK_POSITION.
        assertEquals(Arrays.asList(1500), positions);
    }

    @Test
    public void endOfTrack_followsRepeatMode() {
        service = bind(AudioService.class);

        // With ONE_TRACK the end restarts the same track: the index stays 0 and Preparing is
        // broadcast again.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 0);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(events.contains("STATE_CHANGED:Preparing"));
        assertTrue(service.isPlaying());

        // With ALL_TRACKS, ending the last item (the live stream) wraps to index 0 and keeps
        // playing.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), live);
        playToEnd();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        // With OFF, ending the last item broadcasts only Stopped, and the index stays at live.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), live);
        playToEnd();
        assertEquals(Arrays.asList("STATE_CHANGED:Stopped"), events);
        assertEquals(live, playlist.getCurrentIndex());
    }

    @Test
    public void badUrl_broadcastsError() {
        service = bind(AudioService.class);

        send(service.getPlayAction(), remote);

        // A failing prepare goes Preparing then Stopped, followed by ERROR with "Unable to play "
        // and the title.
        assertEquals(Arrays.asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "STATE_CHANGED:Preparing",
                "STATE_CHANGED:Stopped", "ERROR:Unable to play " + playlist.getItem(remote).title), events);
        assertTrue(service.isStopped());
    }

    @Test
    public void soundboardPlayWhilePlaying_restartsFromZero() {
        service = bind(SoundboardService.class);
        send(service.getPlayAction(), 0);
        // 500 ms of fake playback moves the position to at least 500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(service.getPosition() >= 500);

        events.clear();
        // A second PLAY of the playing track resets the position to 0 and keeps playing, with no
        // broadcast at all.
        send(service.getPlayAction(), 0);

        assertEquals(0, service.getPosition());
        assertTrue(service.isPlaying());
        assertTrue(events.isEmpty());
    }
}
