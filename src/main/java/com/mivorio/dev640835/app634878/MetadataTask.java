package com.mivorio.dev640835.app634878;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads the statistics of a SHOUTcast live stream; execute(String streamUrl). The server's
 * status page 7.html (at the stream's host and port) holds, once its HTML tags are stripped,
 * one comma-separated line: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and song title (which may itself contain commas).
 * <p>
 * Errors, each given to onError with the stream URL: {@link #ERROR_IO} (-1) when the URL is bad
 * or the server can't be reached or read, {@link #ERROR_NOT_STATUS_PAGE} (-3) when the page is
 * not a status line, the HTTP status code when the server refuses the page (e.g. 404, or 503
 * while full), {@link #ERROR_CANCELLED} (-2) when cancelled.
 */
public class MetadataTask extends TrackInfoTask {

    /** Listener of the live-stream task. */
    public interface ResultListener {
        /** Statistics of the stream; never null, {@link StreamMetadata#empty()} when nothing was read. */
        void onResult(StreamMetadata metadata);

        /**
         * The task failed (before onResult(empty)) or was cancelled. For -1 and -3, html is the
         * stream address, which the screens remember as one not worth asking again.
         */
        default void onError(String html, int code) {
        }
    }

    static final int CONNECT_TIMEOUT_MS = 10000;
    static final int READ_TIMEOUT_MS = 10000;
    /** A status page is one short line; anything longer is not one (e.g. the stream itself). */
    static final int MAX_PAGE_BYTES = 16 * 1024;

    private final ResultListener listener;

    public MetadataTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        source = firstString(params);
        URL statusUrl;
        try {
            statusUrl = statusPageUrl(source);
        } catch (MalformedURLException e) {
            errorCode = ERROR_IO;
            return null;
        }

        HttpURLConnection connection = null;
        String page;
        try {
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            // SHOUTcast answers other clients with the stream instead of the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible)");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                errorCode = status > 0 ? status : ERROR_NOT_STATUS_PAGE;
                return null;
            }
            page = readPage(connection);
        } catch (IOException | RuntimeException e) {
            errorCode = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        if (isCancelled()) {
            return null;
        }

        StreamMetadata metadata = page != null ? parse(page) : null;
        if (metadata == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return metadata;
    }

    /** http://host:port/7.html of a stream URL (scheme, host and port kept, path dropped). */
    static URL statusPageUrl(String streamUrl) throws MalformedURLException {
        if (streamUrl == null) {
            throw new MalformedURLException("no stream URL");
        }
        URL url = new URL(streamUrl.trim());
        if (url.getHost() == null || url.getHost().length() == 0) {
            throw new MalformedURLException("no host: " + streamUrl);
        }
        return new URL(url.getProtocol(), url.getHost(), url.getPort(), "/7.html");
    }

    /** The body, or null when it is longer than a status page can be. */
    private String readPage(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = connection.getInputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (isCancelled() || out.size() + n > MAX_PAGE_BYTES) {
                    return null;
                }
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return new String(out.toByteArray(), charsetOf(connection.getContentType()));
    }

    private static Charset charsetOf(String contentType) {
        if (contentType != null) {
            for (String part : contentType.split(";")) {
                String p = part.trim();
                if (p.toLowerCase(Locale.US).startsWith("charset=")) {
                    try {
                        return Charset.forName(p.substring(8).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("ISO-8859-1");
    }

    /**
     * Statistics of a status page, or null when the page is not one. For example the body
     * "12,1,40,100,9,128,Artist - Song, Live" gives 12 current, online, 40 peak, 100 max,
     * 9 unique listeners, 128 kbit/s and the title "Artist - Song, Live".
     */
    static StreamMetadata parse(String page) {
        String text = page;
        String lower = text.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        if (body >= 0) {
            int start = lower.indexOf('>', body);
            int end = lower.indexOf("</body", start);
            text = text.substring(start + 1, end > start ? end : text.length());
        }
        text = text.replaceAll("<[^>]*>", "").trim();

        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata(unescape(fields[6].trim()));
        metadata.currentListeners = numbers[0];
        metadata.online = numbers[1];
        metadata.peakListeners = numbers[2];
        metadata.maxListeners = numbers[3];
        metadata.uniqueListeners = numbers[4];
        metadata.bitrate = numbers[5];
        return metadata;
    }

    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    @Override
    void deliver(Object result) {
        if (listener != null) {
            listener.onResult(result instanceof StreamMetadata ? (StreamMetadata) result : StreamMetadata.empty());
        }
    }

    @Override
    void deliverError(String html, int code) {
        if (listener != null) {
            listener.onError(html, code);
        }
    }
}
