package cloud.torviria.husseinamer;

import android.os.Build;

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
 * HTTP helpers for FileDownloader.
 */
final class DownloadUtils {
    private DownloadUtils() {
    }

    /**
     * Opens, without connecting yet, an HTTP(S) connection to url with the given timeouts, the
     * Accept header when acceptHeader is non-empty, and any extra request headers (may be null).
     * Returns null when the url does not open an HTTP connection (another protocol). A malformed
     * url throws MalformedURLException.
     */
    static HttpURLConnection openConnection(final String url, final String acceptHeader,
                                            final Map<String, String> headers,
                                            final int connectTimeoutMs, final int readTimeoutMs)
            throws IOException {
        final URLConnection connection = new URL(url).openConnection();
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        final HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectTimeoutMs);
        http.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null && acceptHeader.length() > 0) {
            http.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (final Map.Entry<String, String> header : headers.entrySet()) {
                http.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        return http;
    }

    /**
     * True when the response's content type, without parameters such as "; charset=", equals one
     * of contentTypes, ignoring case. Connects when not yet connected.
     */
    static boolean hasContentType(final HttpURLConnection connection,
                                  final Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        final int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (final String type : contentTypes) {
            if (type != null && contentType.equalsIgnoreCase(type.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the response body into file. The callback is first given the total size (-1 when
     * unknown), then onProgress(bytes so far) after each buffer of getBufferSize() bytes (the last
     * one may be shorter); a true return stops the transfer. An HTTP status of 400 or more, or a
     * failed read or write, throws IOException. A transfer that is stopped or fails once the file
     * has been opened deletes the partial file, so it is never taken for a finished download. The
     * connection is always disconnected.
     */
    static void saveToFile(final HttpURLConnection connection, final File file,
                           final ProgressCallback callback) throws IOException {
        boolean opened = false;
        boolean complete = false;
        try {
            final int status = connection.getResponseCode();
            if (status >= 400) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            // getContentLengthLong needs API 24
            final long totalBytes = Build.VERSION.SDK_INT >= 24 ?
                connection.getContentLengthLong() : connection.getContentLength();
            callback.setTotalBytes(totalBytes);
            final byte[] buffer = new byte[Math.max(callback.getBufferSize(), 1)];
            long bytesSoFar = 0;
            boolean stopped = false;
            final InputStream in = connection.getInputStream();
            try {
                final OutputStream out = new FileOutputStream(file);
                opened = true;
                try {
                    int read = 0;
                    while (read != -1 && !stopped) {
                        // fill the buffer, or read up to the end of the stream
                        int filled = 0;
                        while (filled < buffer.length &&
                                (read = in.read(buffer, filled, buffer.length - filled)) != -1) {
                            filled += read;
                        }
                        if (filled > 0) {
                            out.write(buffer, 0, filled);
                            bytesSoFar += filled;
                            stopped = callback.onProgress(bytesSoFar);
                        }
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            complete = !stopped;
        } finally {
            connection.disconnect();
            if (opened && !complete) {
                file.delete();
            }
        }
    }

    interface ProgressCallback {
        void setTotalBytes(long totalBytes);

        int getBufferSize();

        /**
         * Returns true to stop the transfer (cancelled).
         */
        boolean onProgress(long progressBytes);
    }
}
