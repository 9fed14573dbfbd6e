package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads the AudioCacheMap kept in the app file named in FILENAME, on the IntentService worker
 * thread, and reports LOADED (FILENAME, AUDIO_CACHE), CANCELLED or ERROR (FILENAME). A file that
 * was never saved loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev640835.app634878.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app634878.extra.FILENAME";

    private static final String PACKAGE = "com.mivorio.dev640835.app634878";
    private static final String BROADCAST_LOADED = PACKAGE + ".AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_CANCELLED = PACKAGE + ".AudioCacheLoader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheLoader.broadcast.ERROR";

    // Set when the service is stopped; a load still running then reports CANCELLED.
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        if (fileName == null || fileName.length() == 0) {
            broadcast(BROADCAST_ERROR, fileName, null);
            return;
        }
        AudioCacheMap cache;
        try {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                cache = new AudioCacheMap();
            } else {
                DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                try {
                    cache = AudioCacheMap.readFrom(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a file name holding a path separator.
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, fileName, null);
            return;
        }
        if (cancelled)
            broadcast(BROADCAST_CANCELLED, fileName, null);
        else
            broadcast(BROADCAST_LOADED, fileName, cache);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, String fileName, AudioCacheMap cache) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        if (cache != null)
            broadcastIntent.putExtra(EXTRA_AUDIO_CACHE, cache);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }
}
