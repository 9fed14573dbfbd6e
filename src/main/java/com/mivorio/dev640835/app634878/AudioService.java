package com.mivorio.dev640835.app634878;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Plays a Playlist with MediaPlayer: asset tracks from the playlist's asset folder, remote files and
 * live streams by URL. Screens bind with the START action and send their commands as start intents
 * with the actions of the get…Action() getters; the service tells them what happens by broadcast
 * (category DEFAULT). While it plays it shows a notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped;

        /** The state of that name, or null for a missing or unknown name. */
        static PlaybackState fromName(String name) {
            for (PlaybackState state : values()) {
                if (state.name().equals(name)) {
                    return state;
                }
            }
            return null;
        }
    }

    /** Audio focus: Granted after a successful request. */
    enum ServiceState { Idle, Granted }

    /** Asks for audio focus for an audio stream type; true if granted. */
    interface StateRequester {
        boolean request(int code);
    }

    static final String ACTION_START = "com.mivorio.dev640835.app634878.audio.action.START";
    static final String ACTION_PLAY = "com.mivorio.dev640835.app634878.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev640835.app634878.audio.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev640835.app634878.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.mivorio.dev640835.app634878.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.mivorio.dev640835.app634878.audio.action.NEXT";

    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev640835.app634878.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev640835.app634878.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev640835.app634878.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev640835.app634878.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev640835.app634878.broadcast.ERROR";

    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev640835.app634878.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev640835.app634878.extra.PLAYER_TYPE";
    static final String EXTRA_STATE = "com.mivorio.dev640835.app634878.extra.STATE";
    static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev640835.app634878.extra.CURRENT_ITEM";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev640835.app634878.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev640835.app634878.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE";

    private static final int NOTIFICATION_ID = 1;
    private static final String NOTIFICATION_CHANNEL_ID = "playback";
    private static final int POSITION_INTERVAL_MILLIS = 1000;

    /** Position (ms) the next prepared track starts at; the screens write 0 on every hand-over of a list. */
    int startPosition;
    PlaybackState playbackState = PlaybackState.Stopped;
    ServiceState serviceState = ServiceState.Idle;
    /** May be null: then focus is not asked for. */
    StateRequester stateRequester;
    /** Null until the first track is loaded. */
    PlayerControl player;

    private Playlist playlist;
    private boolean autoPlay;
    private int playerType;
    private AudioItem currentItem;
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private Handler handler;

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                sendPosition(getPosition());
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        final AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audioManager != null) {
            stateRequester = new StateRequester() {
                @Override
                public boolean request(int code) {
                    return audioManager.requestAudioFocus(null, code, AudioManager.AUDIOFOCUS_GAIN)
                            == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                }
            };
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        readPlayerType(intent);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            readPlayerType(intent);
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getPreviousAction().equals(action)) {
                rewind();
            } else if (getNextAction().equals(action)) {
                skip();
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            player = null;
        }
        prepared = false;
        stopForeground(true);
        super.onDestroy();
    }

    private void readPlayerType(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        }
    }

    // --- state the screens read and set

    /** The list being played; may be null. */
    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && playlist != null && playlist.size() > 0 && playbackState == PlaybackState.Stopped) {
            load(Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    /** True: a list handed over while stopped starts playing at once. */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** The track loaded last; null if none. */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** Milliseconds; -1 without a loaded track. */
    int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : -1;
    }

    /** Milliseconds; -1 without a loaded track (or for a live stream). */
    int getDuration() {
        return prepared ? mediaPlayer.getDuration() : -1;
    }

    /** A track is prepared (playing or paused). */
    boolean hasTrack() {
        return prepared;
    }

    /** Title of the current track (its address if it has none); "" without one. */
    String getNowPlayingText() {
        if (currentItem == null) {
            return "";
        }
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    /** The current track comes by URL (remote file or live stream), not from the assets. */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    void seekTo(int ms) {
        if (player != null && player.supports(PlayerControl.Command.SEEK_TO)) {
            player.seekTo(ms);
            // the seek is asynchronous: the player may still report the old position
            sendPosition(ms);
        }
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    // --- hooks for subclasses

    /** The player was reset: before a new track and on stop. */
    protected void onPlaybackReset() {
    }

    /** A track was loaded: its address and its index in the playlist. */
    protected void onTrackUpdate(String trackUrl, long trackId) {
    }

    /** A track played to its end. */
    protected void onPlaybackComplete() {
    }

    /** A track could not be played. */
    protected void onPlaybackError() {
    }

    protected void onBufferingUpdate() {
    }

    /** Another track became current. */
    protected void onTrackChanged(String trackUrl) {
    }

    /** Asks for audio focus before the player starts. */
    void syncPlayState() {
        if (stateRequester != null && stateRequester.request(AudioManager.STREAM_MUSIC)) {
            serviceState = ServiceState.Granted;
        }
    }

    /** AudioAttributes content type of the player. */
    int getSoundboardType() {
        return AudioAttributes.CONTENT_TYPE_MUSIC;
    }

    /** AudioAttributes usage of the player. */
    int getSoundboardMode() {
        return AudioAttributes.USAGE_MEDIA;
    }

    // --- commands

    /**
     * Plays the track at extra TRACK_INDEX (else the playlist's current one, else the first). The
     * track already loaded resumes if paused and goes on if playing or preparing.
     */
    void play(Intent intent) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        int index = intent != null ? intent.getIntExtra(EXTRA_TRACK_INDEX, -1) : -1;
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (playbackState != PlaybackState.Stopped && AudioItem.areSame(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (playbackState == PlaybackState.Paused) {
                setPlaybackState(PlaybackState.Playing);
                updateNotification(getPlayingNotificationText());
                startPlayer();
            }
            return;
        }
        load(index);
    }

    /** Pauses a playing track; removeNotification drops the playing notification. */
    void pause(boolean removeNotification) {
        if (playbackState != PlaybackState.Playing) {
            return;
        }
        handler.removeCallbacks(positionUpdater);
        if (prepared && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        if (removeNotification) {
            stopForeground(true);
        }
        setPlaybackState(PlaybackState.Paused);
    }

    /** Next track by the playlist's rules; nothing at the end of the list with repeat off. */
    void skip() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            load(playlist.getCurrentIndex());
        }
    }

    /** Previous track by the playlist's rules. */
    void rewind() {
        if (playlist != null && playlist.previous()) {
            load(playlist.getCurrentIndex());
        }
    }

    void stop() {
        resetPlayer();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Plays the playlist's track whose address is the intent's data. */
    void handleUrl(Intent intent) {
        String url = intent.getDataString();
        int index = playlist != null ? playlist.indexOfUri(url) : -1;
        if (index >= 0) {
            load(index);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing) {
            pause(true);
        }
    }

    void playIfPaused(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            play(intent);
        }
    }

    /** Sets the state and broadcasts STATE_CHANGED. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        if (currentItem != null) {
            intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        }
        sendBroadcast(intent);
    }

    /** Shows (or replaces) the playing notification with text and keeps the service in the foreground. */
    void updateNotification(String text) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null && manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                manager.createNotificationChannel(new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            }
        }
        Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /** Starts the prepared player (at startPosition if set) and the position broadcasts. */
    void startPlayer() {
        if (!prepared) {
            return;
        }
        syncPlayState();
        if (startPosition > 0) {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        handler.removeCallbacks(positionUpdater);
        handler.post(positionUpdater);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getPlayingNotificationText());
        startPlayer();
    }

    private String getPlayingNotificationText() {
        return getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    // --- player

    /** Makes the track at index current and starts preparing it. */
    private void load(int index) {
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        resetPlayer();
        if (mediaPlayer == null) {
            mediaPlayer = createPlayer();
            player = new MediaPlayerControl();
        }
        onTrackChanged(currentItem.uri);
        onTrackUpdate(currentItem.uri, index);
        sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
        Intent text = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        sendBroadcast(text);
        setPlaybackState(PlaybackState.Preparing);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                String path = folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor descriptor = getAssets().openFd(path);
                try {
                    if (Build.VERSION.SDK_INT >= 24) {
                        mediaPlayer.setDataSource(descriptor);
                    } else {
                        mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                                descriptor.getLength());
                    }
                } finally {
                    descriptor.close();
                }
            } else {
                mediaPlayer.setDataSource(currentItem.uri);
            }
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    /** Resets the player to idle. */
    private void resetPlayer() {
        handler.removeCallbacks(positionUpdater);
        prepared = false;
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        onPlaybackReset();
    }

    private MediaPlayer createPlayer() {
        MediaPlayer mp = new MediaPlayer();
        if (Build.VERSION.SDK_INT >= 21) {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(getSoundboardType())
                    .setUsage(getSoundboardMode())
                    .build());
        } else {
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                prepared = true;
                AudioService.this.onPrepared(mp);
            }
        });
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(positionUpdater);
                onPlaybackComplete();
                // The playlist's rules: repeat one plays the track again, all wraps, off has no track after the last.
                if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
                    load(playlist.getCurrentIndex());
                } else {
                    stop();
                }
            }
        });
        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                fail();
                return true;
            }
        });
        mp.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                AudioService.this.onBufferingUpdate();
            }
        });
        return mp;
    }

    /** The current track can't be played: stops and broadcasts ERROR with a message for the screen. */
    private void fail() {
        resetPlayer();
        onPlaybackError();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + getNowPlayingText());
        sendBroadcast(intent);
    }

    private void sendPosition(int position) {
        Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, Math.max(position, 0));
        sendBroadcast(intent);
    }

    private Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setPackage(getPackageName());
        return intent;
    }

    /** PlayerControl over the MediaPlayer: seeks within a prepared track that is not a live stream. */
    private class MediaPlayerControl implements PlayerControl {
        @Override
        public boolean supports(Command command) {
            return command == Command.SEEK_TO && prepared && currentItem != null && !currentItem.type.isLive();
        }

        @Override
        public void seekTo(int ms) {
            if (prepared) {
                mediaPlayer.seekTo(ms);
            }
        }
    }
}
