package com.mivorio.dev640835.app634878;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON written by the lead so that Playlist compiles; the playback helper (issue 6) replaces it whole.
 */
public class AudioService extends Service {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
