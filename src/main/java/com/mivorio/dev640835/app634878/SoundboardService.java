/*
 * Audio service variant for the soundboard. onStartCommand maps each incoming action string to a
 * playback method inherited from AudioService, and the get*Action methods report the same strings
 * as this service's stop, previous, pause, play and next actions. Most track and playback hooks
 * are empty. The overrides that act restart a playing sound from its start, start the player once
 * it is prepared, and request the Granted service state on demand.
 */
package com.mivorio.dev640835.app634878;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    protected final void onPlaybackReset() {
    }

    @Override
    protected final void onTrackUpdate(String trackUrl_, long trackId_) {
    }

    /**
     * Once the state is Granted, no more requests are made. Until then each call asks
     * stateRequester, if one is set, and a refusal leaves the state for the next call to try
     * again.
     */
    @Override
    final void syncPlayState() {
        if (serviceState != ServiceState.Granted) {
            if (stateRequester != null && stateRequester.request(3)) {
                serviceState = ServiceState.Granted;
            }
        }
    }

    @Override
    protected final void onPlaybackComplete() {
    }

    @Override
    protected final void onPlaybackError() {
    }

    @Override
    protected final void onBufferingUpdate() {
    }

    @Override
    protected final void onTrackChanged(String trackUrl_) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    final int getSoundboardType() {
        return 2;
    }

    @Override
    final int getSoundboardMode() {
        return 1;
    }

    /**
     * Runs when the media player is prepared. The state and notification switch to playing before
     * startPlayer, and the notification shows the now-playing text followed by the playing label
     * in parentheses.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        setPlaybackState(AudioService.PlaybackState.Playing);
        updateNotification(getNowPlayingText() + " (" + getString(R.string.audio_notification_playing) + ")");

        startPlayer();
    }

    /**
     * If a sound is already playing on a player that supports seeking, it is rewound to position 0
     * before the base play handles the intent.
     */
    @Override
    final void play(Intent intent) {
        if (playbackState == AudioService.PlaybackState.Playing && player != null && player.supports(PlayerControl.Command.SEEK_TO)) {
            player.seekTo(0);
        }

        super.play(intent);
    }


    /**
     * A null intent and any unmatched action are ignored. START_NOT_STICKY tells the system not to
     * recreate the service after it is killed unless start intents are still pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                pause(true);
            } else if (ACTION_SKIP.equals(action)) {
                skip();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_REWIND.equals(action)) {
                rewind();
            } else if ("com.mivorio.dev640835.app634878.soundboard.action.URL".equals(action)) {
                handleUrl(intent);
            } else if ("com.mivorio.dev640835.app634878.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.mivorio.dev640835.app634878.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public final String getStopAction() {
        return ACTION_STOP;
    }
    /**
     * The previous and next controls map to the rewind and skip actions.
     */
    @Override
    public final String getPreviousAction() {
        return ACTION_REWIND;
    }
    @Override
    public final String getPauseAction() {
        return ACTION_PAUSE;
    }
    @Override
    public final String getPlayAction() {
        return ACTION_PLAY;
    }
    @Override
    public final String getNextAction() {
        return ACTION_SKIP;
    }


    static final String ACTION_PLAY = "com.mivorio.dev640835.app634878.soundboard.action.PLAY";
    static final String ACTION_PAUSE = "com.mivorio.dev640835.app634878.soundboard.action.PAUSE";
    static final String ACTION_STOP = "com.mivorio.dev640835.app634878.soundboard.action.STOP";
    static final String ACTION_SKIP = "com.mivorio.dev640835.app634878.soundboard.action.SKIP";
    static final String ACTION_REWIND = "com.mivorio.dev640835.app634878.soundboard.action.REWIND";
}
