/*
 * Downloads one URL per queued intent to a local file while holding a Wi-Fi lock, and reports each
 * stage through broadcast intents that carry the source URI. onHandleIntent reads the extras and
 * calls downloadFile, which resolves the target file, opens the connection through DownloadHelper
 * and streams the body with a ProgressReporter that broadcasts byte counts. A cancel request
 * reaches onStartCommand, or the service is destroyed, and either one sets the volatile cancel
 * flags that the worker thread reads. Once the download returns, that flag decides whether a
 * cancelled or a downloaded broadcast is sent.
 */
package com.mivorio.dev640835.app634878;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    // Flag to cancel the request
    private volatile boolean cancelled;
    /**
     * URI of the download in progress, compared against the URI in a cancel request.
     */
    private volatile String fromUri;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are handled in onStartCommand.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (fromUri != null && toPath != null) {
            File saved = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // Cancellation wins over the result, so a partly written file is not reported as
            // downloaded.
            if (cancelled) {
                broadcastCancelled(fromUri);
            } else {
                if (saved != null) {
                    boolean play = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    broadcastDownloaded(fromUri, saved.getAbsolutePath(), play);
                }
            }
        } else {
            // Sent when the URI or path extra is missing; fromUri may be null in this broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        }
    }

    // Progress reporter that reports progress to any registered clients
    // via broadcast intents
    ProgressReporter reporter;
    /**
     * Forwards byte counts from DownloadHelper as broadcasts, and returns its cancel flag so the
     * helper learns of a cancel.
     */
    private final class ProgressReporter implements DownloadHelper.ProgressCallback {
        private String fromUri;
        volatile boolean cancelled;

        ProgressReporter(String fromUri) {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long bytesRead) {
            if (!cancelled) {
                broadcastProgress(fromUri, bytesRead, totalBytes);
            }
            return cancelled;
        }

        private long totalBytes;
        @Override
        public final void addTotalBytes(long addend) {
            // Accumulated rather than set, so several addTotalBytes calls add up to the total.
            this.totalBytes += addend;
        }
    }

    private File downloadFile(String fromUri, String toUri, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toUri == null) {
            return null;
        }
        // Note: if 'to' is a directory, append the 'from' filename
        File to = new File(toUri);
        if (to.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            to = new File(to, filename);
        }

        // With overwrite off, an existing file counts as success without any network access, and
        // onHandleIntent then broadcasts it as downloaded.
        if (!overwrite && to.exists()) {
            return to;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally undoes the acquire
                // however the download ends.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Continue without the lock if it can't be acquired
                    e.printStackTrace();
                }
            }

            String toPath = to.getAbsolutePath();
            broadcastDownloading(fromUri, toPath);
            // A new reporter for each download, stored in a field so that a cancel can reach it
            // while this download runs.
            reporter = new ProgressReporter(fromUri);
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            // Timeouts of 30000 and 60000 ms.
            HttpURLConnection conn = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (conn != null) {
                // The content type is checked before any body is read, and the
                // FileNotFoundException is an IOException, so the catch below turns it into an
                // error broadcast.
                if (unacceptableMimeTypes != null && DownloadHelper.isUnacceptable(conn, unacceptableMimeTypes)) {
                    conn.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadHelper.download(conn, to, reporter);
            }
            return to;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage());
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    @Override
    public void onDestroy() {
        // Setting both flags lets a download still running on the worker thread see the cancel
        // through the reporter's return value.
        cancelled = true;
        if (reporter != null) {
            reporter.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A missing URI cancels whatever is running, an empty one cancels nothing, and any
                // other value cancels only when it equals the current download's URI.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri))) {
                    cancelled = true;
                    if (reporter != null) {
                        reporter.cancelled = true;
                    }
                    broadcastCancelled(fromUri);
                    stopSelf();
                }
            }
        }
        // Requests are handed on here so that IntentService queues them, which is why cancels are
        // acted on above instead of waiting behind a running download.
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PROGRESS);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean play) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, play);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcastIntent);
    }

    public static final String EXTRA_FROM_URI = "com.mivorio.dev640835.app634878.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev640835.app634878.extra.TO_PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev640835.app634878.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev640835.app634878.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev640835.app634878.extra.OVERWRITE";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev640835.app634878.extra.TOTAL_BYTES";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev640835.app634878.extra.PROGRESS_BYTES";
    public static final String EXTRA_AUTOPLAY = "com.mivorio.dev640835.app634878.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev640835.app634878.extra.ERROR_MESSAGE";

    public static final String ACTION_CANCEL = "com.mivorio.dev640835.app634878.FileDownloader.action.CANCEL";

    private static final String PACKAGE = "com.mivorio.dev640835.app634878";
    private static final String BROADCAST_DOWNLOADING = PACKAGE + ".FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_PROGRESS = PACKAGE + ".FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADED = PACKAGE + ".FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_CANCELLED = PACKAGE + ".FileDownloader.broadcast.CANCELLED";
    private static final String BROADCAST_ERROR = PACKAGE + ".FileDownloader.broadcast.ERROR";
}
