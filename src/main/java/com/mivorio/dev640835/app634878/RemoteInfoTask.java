/*
 * Fetches the tags of a remote audio file off the main thread: doInBackground points a
 * MediaMetadataRetriever at the URL and reads it through AssetInfoTask, then deliver or
 * deliverError passes the outcome to the listener.
 */
package com.mivorio.dev640835.app634878;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads title, artist, album and year of a remote audio file; execute(String url).
 */
public class RemoteInfoTask extends TrackInfoTask {

    private final TrackInfoTask.Listener listener;

    public RemoteInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        source = firstString(params);
        // A missing or empty URL counts as an I/O error, and no retriever is opened.
        if (source == null || source.length() == 0) {
            errorCode = ERROR_IO;
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(source, new HashMap<String, String>());
            TrackInfo info = AssetInfoTask.read(retriever);
            info.SOURCE_URL_EXTRA = source;
            return info;
        } catch (RuntimeException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    void deliver(Object result) {
        if (listener != null) {
            // A null result still reaches the listener, as an empty TrackInfo.
            listener.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : new TrackInfo());
        }
    }

    @Override
    void deliverError(String html, int code) {
        if (listener != null) {
            listener.onError(html, code);
        }
    }
}
