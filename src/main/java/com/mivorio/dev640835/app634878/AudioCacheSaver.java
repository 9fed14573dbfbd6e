package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to the app file named in FILENAME, on the
 * IntentService worker thread, and reports SAVED, CANCELLED or ERROR (with FILENAME). The file is
 * written beside the old one and then put in its place, so an old index is never half-overwritten.
 */
public class AudioCacheSaver extends IntentService {

    public static final String EXTRA_AUDIO_CACHE = "com.mivorio.dev640835.app634878.extra.AUDIO_CACHE";
    public static final String EXTRA_FILENAME = "com.mivorio.dev640835.app634878.extra.FILENAME";

    private static final String PACKAGE = "com.mivorio.dev640835.app634878";
    private static final String BROADCAST_SAVED = PACKAGE + ".AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_CANCELLED = PACKAGE + ".AudioCacheSaver.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PACKAGE + ".AudioCacheSaver.broadcast.ERROR";

    // Set when the service is stopped; a save still running is then not committed.
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        if (fileName == null || fileName.length() == 0 || cache == null) {
            broadcast(BROADCAST_ERROR, fileName);
            return;
        }
        File temp = null;
        try {
            File file = getFileStreamPath(fileName);
            temp = new File(file.getPath() + ".tmp");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
            try {
                cache.writeTo(out);
            } finally {
                out.close();
            }
            if (cancelled) {
                temp.delete();
                broadcast(BROADCAST_CANCELLED, fileName);
                return;
            }
            if (!temp.renameTo(file))
                throw new IOException("Cannot replace " + file);
            broadcast(BROADCAST_SAVED, fileName);
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException: a file name holding a path separator.
            e.printStackTrace();
            if (temp != null)
                temp.delete();
            broadcast(BROADCAST_ERROR, fileName);
        }
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    private void broadcast(String action, String fileName) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        broadcastIntent.setPackage(getPackageName());
        sendBroadcast(broadcastIntent);
    }
}
