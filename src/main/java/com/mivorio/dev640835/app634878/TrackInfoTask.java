package com.mivorio.dev640835.app634878;

import android.os.AsyncTask;

/**
 * Common type of the track-info tasks. Each task reads one track in the background and hands
 * the result to its listener on the main thread. A task that fails calls the listener's
 * onError first and then delivers an empty result (so a waiting screen always gets an answer);
 * a task stopped with cancel(true) calls only onError, with {@link #ERROR_CANCELLED}.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {

    /** The address could not be read (bad URL, unreachable server, unreadable file). */
    public static final int ERROR_IO = -1;
    /** The task was cancelled. */
    public static final int ERROR_CANCELLED = -2;
    /** The server answered with something that is not a SHOUTcast status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    /** Listener of the file-tag tasks ({@link AssetInfoTask}, {@link RemoteInfoTask}). */
    public interface Listener {
        /** Tags of the file; never null, unknown tags are "". */
        void onTrackInfo(TrackInfo info);

        /** The task failed (before an empty onTrackInfo) or was cancelled. */
        default void onError(String html, int code) {
        }
    }

    /** Address the task reads (URL, or null for an asset); handed to onError. */
    volatile String source;
    /** 0, or the error code of a failed read; set by doInBackground. */
    volatile int errorCode;

    @Override
    protected final void onPostExecute(Object result) {
        if (errorCode != 0) {
            deliverError(source, errorCode);
        }
        deliver(result);
    }

    @Override
    protected final void onCancelled(Object result) {
        deliverError(source, ERROR_CANCELLED);
    }

    /** Hands a result (null after a failure) to the listener. */
    abstract void deliver(Object result);

    abstract void deliverError(String html, int code);

    /** First parameter of execute(…) as a string, or null. */
    static String firstString(Object[] params) {
        if (params == null || params.length == 0 || params[0] == null) {
            return null;
        }
        return params[0].toString();
    }

    /** A tag value, or "" when missing. */
    static String orEmpty(String value) {
        return value != null ? value.trim() : "";
    }
}
