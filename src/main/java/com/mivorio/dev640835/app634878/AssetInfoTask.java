/*
 * Extracts the title, artist, album and year tags of one asset's descriptor in doInBackground,
 * which returns the filled TrackInfo or sets an error code and returns null. deliver and
 * deliverError then pass the outcome on to the listener given at construction.
 */
package com.mivorio.dev640835.app634878;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads title, artist, album and year of a packaged asset; execute(AssetFileDescriptor). The
 * descriptor is closed when the task is done.
 */
public class AssetInfoTask extends TrackInfoTask {

    private final TrackInfoTask.Listener listener;

    public AssetInfoTask(TrackInfoTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // Anything but a first parameter that is an AssetFileDescriptor counts as an I/O error,
        // and there is then no descriptor to close.
        AssetFileDescriptor afd = params != null && params.length > 0 && params[0] instanceof AssetFileDescriptor
                ? (AssetFileDescriptor) params[0] : null;
        if (afd == null) {
            errorCode = ERROR_IO;
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length pick the asset's bytes out of the larger packaged file that
            // the descriptor points into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return read(retriever);
        } catch (RuntimeException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            // This runs after read has built its result, so the retriever is freed and the
            // descriptor closed on success and on failure alike.
            release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Tags of the retriever's data source. */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        info.artist = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST));
        info.album = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM));
        info.year = orEmpty(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        return info;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Any exception from release is swallowed, so the cleanup in doInBackground's finally
            // never replaces its result with a throw.
            retriever.release();
        } catch (Exception e) {
            // nothing left to free
        }
    }

    @Override
    void deliver(Object result) {
        if (listener != null) {
            // A result that is not a TrackInfo, such as the null from a failed read, reaches the
            // listener as a blank TrackInfo, so onTrackInfo never gets null from here.
            listener.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : new TrackInfo());
        }
    }

    @Override
    void deliverError(String html, int code) {
        // With no listener the error is dropped silently.
        if (listener != null) {
            listener.onError(html, code);
        }
    }
}
