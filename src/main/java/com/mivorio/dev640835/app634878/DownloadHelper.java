package com.mivorio.dev640835.app634878;

import android.os.SystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers of FileDownloader: open a connection, check its content type, copy its body to a
 * file with progress.
 */
public final class DownloadHelper {

    /**
     * Told of the bytes copied so far; returns true to cancel the download.
     */
    public interface ProgressCallback {
        boolean onProgress(long bytesRead);

        /** Adds n to the expected size (the Content-Length, when the server sends one). */
        void addTotalBytes(long n);
    }

    private static final int MAX_REDIRECTS = 5;
    // Least time between two progress reports.
    private static final long PROGRESS_INTERVAL_MS = 250;

    private DownloadHelper() {
    }

    /**
     * Opens an HTTP(S) connection to url and waits for the response. Redirects are followed, also
     * between http and https (which HttpURLConnection does not do by itself).
     *
     * @param accept       Accept header, or null for none
     * @param extraHeaders more request headers, or null
     * @throws IOException for a URL that is not http(s), a network failure, too many redirects or
     *                     a status other than 2xx
     */
    public static HttpURLConnection openConnection(String url, String accept, Map<String, String> extraHeaders,
                                                   int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            URLConnection connection = target.openConnection();
            if (!(connection instanceof HttpURLConnection))
                throw new IOException("Not an http(s) URL: " + url);
            HttpURLConnection conn = (HttpURLConnection) connection;
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setInstanceFollowRedirects(false);
            if (accept != null)
                conn.setRequestProperty("Accept", accept);
            if (extraHeaders != null) {
                for (Map.Entry<String, String> header : extraHeaders.entrySet())
                    conn.setRequestProperty(header.getKey(), header.getValue());
            }
            int status;
            try {
                status = conn.getResponseCode();
            } catch (IOException e) {
                conn.disconnect();
                throw e;
            }
            if (status >= 300 && status < 400 && status != HttpURLConnection.HTTP_NOT_MODIFIED) {
                String location = conn.getHeaderField("Location");
                conn.disconnect();
                if (location == null || redirects >= MAX_REDIRECTS)
                    throw new IOException("Bad redirect (" + status + ") from " + target);
                target = new URL(target, location);
                continue;
            }
            if (status < 200 || status >= 300) {
                conn.disconnect();
                throw new IOException("HTTP " + status + " from " + target);
            }
            return conn;
        }
    }

    /**
     * Whether the response's content type (without parameters such as charset) is one of
     * mimeTypes; an entry "type/*" matches every subtype.
     */
    public static boolean isUnacceptable(HttpURLConnection conn, Collection<String> mimeTypes) {
        String contentType = conn.getContentType();
        if (contentType == null)
            return false;
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0)
            contentType = contentType.substring(0, semicolon);
        contentType = contentType.trim().toLowerCase(Locale.US);
        for (String mimeType : mimeTypes) {
            if (mimeType == null)
                continue;
            String type = mimeType.trim().toLowerCase(Locale.US);
            if (type.equals(contentType)
                    || (type.endsWith("/*") && contentType.startsWith(type.substring(0, type.length() - 1))))
                return true;
        }
        return false;
    }

    /**
     * Copies the body of conn to file, then disconnects. The body goes to "file.part" first and
     * replaces file only when complete; a cancelled or failed download leaves file as it was.
     *
     * @throws IOException when reading, writing or the final rename fails
     */
    public static void download(HttpURLConnection conn, File file, ProgressCallback callback) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        File part = new File(file.getPath() + ".part");
        boolean complete = false;
        try {
            int length = conn.getContentLength();
            if (length > 0 && callback != null)
                callback.addTotalBytes(length);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16 * 1024];
                long bytesRead = 0;
                long lastReport = 0;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    long now = SystemClock.elapsedRealtime();
                    if (callback != null && now - lastReport >= PROGRESS_INTERVAL_MS) {
                        lastReport = now;
                        if (callback.onProgress(bytesRead))
                            return;
                    }
                }
                if (callback != null && callback.onProgress(bytesRead))
                    return;
            } finally {
                out.close();
                in.close();
            }
            if (!part.renameTo(file))
                throw new IOException("Cannot write " + file);
            complete = true;
        } finally {
            if (!complete)
                part.delete();
            conn.disconnect();
        }
    }
}
