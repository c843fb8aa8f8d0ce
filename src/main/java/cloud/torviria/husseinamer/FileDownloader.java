package cloud.torviria.husseinamer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads a file in background.<p>
 *
 * The caller should send an intent specifying the source uri and destination path in the extras.<br>
 * To cancel, use the {@link #ACTION_CANCEL} action.<p>
 *
 * The following broadcasts will be triggered depending on the current state:
 * <ul><li>
 * <b>{@code BROADCAST_DOWNLOADING}:</b><br>
 * When the download starts.<br>
 * Extras (from originating intent): FROM_URI (String), TO_PATH (String)
 * </li><li>
 * <b>{@code BROADCAST_ERROR}:</b><br>
 * Triggered if there are any exceptions, invalid parameters, etc.<br>
 * Extras(from originating intent): FROM_URI (String), ERROR_MESSAGE (String)
 * </li><li>
 * <b>{@code BROADCAST_PROGRESS}:</b><br>
 * Periodically triggered to indicate the download progress.<br>
 * Extras (from originating intent): FROM_URI (String), PROGRESS_BYTES (long), TOTAL_BYTES (long)
 * </li><li>
 * <b>{@code BROADCAST_CANCELLED}:</b><br>
 * Triggered after a download is cancelled.<br>
 * Extras (from originating or cancelling intent): FROM_URI (String)
 * </li><li>
 * <b>{@code BROADCAST_DOWNLOADED}:</b><br>
 * When the file has been downloaded successfully.<br>
 * Extras (from originating intent): FROM_URI (String), TO_PATH (String)
 * </li></ul>
 *
 * Note: originating intent means the intent that started the download originally.
 */
public class FileDownloader extends IntentService {
    /**
     * The action to use when requesting cancelling a file download.<br>
     * Supply the <b>FROM_URI</b> extra to cancel only that download; without it the current download is cancelled.<br>
     * You can optionally supply the <b>TIMESTAMP</b> extra as well.
     */
    static final String ACTION_CANCEL = "org.example.audioapp.FileDownloader.action.CANCEL";
    /**
     * The uri to download the file from.
     */
    static final String EXTRA_FROM_URI = "org.example.audioapp.extra.FROM_URI";
    /**
     * The file path to save the downloaded file to. If it is a directory, the downloader will
     * try to detect the filename.
     */
    static final String EXTRA_TO_PATH = "org.example.audioapp.extra.TO_PATH";
    /**
     * Timestamp of the request. A cancel request with an older timestamp than the running
     * download is ignored.<br>
     * See {@link #ACTION_CANCEL}
     */
    static final String EXTRA_TIMESTAMP = "org.example.audioapp.extra.TIMESTAMP";
    /**
     * If provided, this will be sent as the {@code Accept} header.
     */
    static final String EXTRA_ACCEPT_HEADER = "org.example.audioapp.extra.ACCEPT_HEADER";
    /**
     * If provided, a download whose content type matches one of these is rejected.
     */
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "org.example.audioapp.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * If provided and {@code false}, this will cause the downloader to not overwrite an already
     * existing file.
     */
    static final String EXTRA_OVERWRITE = "org.example.audioapp.extra.OVERWRITE";
    /**
     * The error message describing the error.<br>
     * See {@link #BROADCAST_ERROR}
     */
    static final String EXTRA_ERROR_MESSAGE = "org.example.audioapp.extra.ERROR_MESSAGE";
    /**
     * The number of bytes read so far.<br>
     * See {@link #BROADCAST_PROGRESS}
     */
    static final String EXTRA_PROGRESS_BYTES = "org.example.audioapp.extra.PROGRESS_BYTES";
    /**
     * The number of bytes total.<br>
     * See {@link #BROADCAST_PROGRESS}
     */
    static final String EXTRA_TOTAL_BYTES = "org.example.audioapp.extra.TOTAL_BYTES";
    /**
     * Triggered when a download is about to start.<p>
     *
     * Extras included: {@code FROM_URI}, {@code TO_PATH}
     */
    static final String BROADCAST_DOWNLOADING = "org.example.audioapp.FileDownloader.broadcast.DOWNLOADING";
    /**
     * Triggered periodically to indicate progress.<p>
     *
     * Extras included: {@code FROM_URI}, {@code PROGRESS_BYTES}, {@code TOTAL_BYTES}
     */
    static final String BROADCAST_PROGRESS = "org.example.audioapp.FileDownloader.broadcast.PROGRESS";
    /**
     * Triggered when a download error occurs.<p>
     *
     * Extras included: {@code FROM_URI}, {@code ERROR_MESSAGE}
     */
    static final String BROADCAST_ERROR = "org.example.audioapp.FileDownloader.broadcast.ERROR";
    /**
     * Triggered when a download has been cancelled.<p>
     *
     * Extras included: {@code FROM_URI}
     */
    static final String BROADCAST_CANCELLED = "org.example.audioapp.FileDownloader.broadcast.CANCELLED";
    /**
     * Triggered when a download has finished successfully.<p>
     *
     * Extras included: {@code FROM_URI}, {@code TO_PATH}
     */
    static final String BROADCAST_DOWNLOADED = "org.example.audioapp.FileDownloader.broadcast.DOWNLOADED";
    ProgressListener progressListener;
    LocalBroadcastManager broadcastManager;
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Set by a cancel intent, which sends BROADCAST_CANCELLED itself, so the worker does not send
     * it again.
     */
    private volatile boolean cancelReported;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has been dealt with in onStartCommand; it is no download request.
        if (ACTION_CANCEL.equals(intent.getAction())) return;
        // These fields are written on the worker thread and read in onStartCommand on the main
        // thread, hence volatile.
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File outputFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Checked before the result, so a cancelled download reports cancelled even if a file was
        // returned, unless the cancel intent has reported it already.
        if (cancelled) {
            if (!cancelReported) broadcastCancelled(fromUri, intent);
        } else if (outputFile != null) broadcastDownloaded(fromUri, outputFile.getAbsolutePath(), intent);
    }

    @Override
    public void onDestroy() {
        // The service being torn down stops the transfer as well, through the listener flag polled
        // between chunks.
        cancelled = true;
        ProgressListener pl = progressListener;
        if (pl != null) pl.cancelled = true;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // A zero timestamp on either side always matches, so cancels without a timestamp,
                // or downloads started without one, are never ignored for being older.
                boolean timesMatch = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;
                // A missing FROM_URI cancels whatever is running, but an empty one cancels
                // nothing; otherwise the URI must equal the running download's.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && timesMatch)) {
                    cancelReported = true;
                    cancelled = true;
                    ProgressListener pl = progressListener;
                    if (pl != null) pl.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Performs the actual file download
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        if (fromUri == null || toPath == null) return null;
        File toFile = new File(toPath);
        if (toFile.isDirectory()) {
            // Only used when the target is a directory; the name is guessed from the URL alone,
            // with no headers or MIME type.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }
        // With overwrite off, an existing file counts as a success and no download or broadcast of
        // progress happens.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }
        // Hold a wifi lock while the download runs
        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            if (wifiLock != null) {
                // Non-counted, so one release in finally frees it however many times acquire ran.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    ex.printStackTrace();
                }
            }
            String finalPath = toFile.getAbsolutePath();
            broadcastDownloading(fromUri, finalPath, intent);
            // The listener gets a copy of the intent so its progress broadcasts keep the
            // originating extras.
            progressListener = new ProgressListener(fromUri, new Intent(intent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = DownloadUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            // A null connection skips saving yet still returns the target file as the result.
            if (connection != null) {
                if (unacceptableMimeTypes != null && DownloadUtils.hasContentType(connection, unacceptableMimeTypes)) {
                    // Thrown as an IOException so it takes the same error broadcast path as
                    // network failures.
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                DownloadUtils.saveToFile(connection, toFile, progressListener);
            }
            return toFile;
        } catch (IOException ex) {
            ex.printStackTrace();
            broadcastError(fromUri, ex.getMessage(), intent);
        } finally {
            // isHeld guards the case where acquire failed or was never reached.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return null;
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADING);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            // Originating extras are copied first so the explicit values below override any
            // same-named ones.
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_CANCELLED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null && intent.getExtras() != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent) {
        Intent i = new Intent();
        i.setAction(BROADCAST_DOWNLOADED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            i.putExtras(intent.getExtras());
        }
        i.putExtra(EXTRA_FROM_URI, fromUri);
        i.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(i);
    }

    final class ProgressListener implements DownloadUtils.ProgressCallback {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;

        ProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public int getBufferSize() {
            // The buffer is five percent of the total size with a floor of 2 MiB, e.g. 100 MB
            // gives 5 MB while 10 MB gives 2 MiB. An unknown total of zero uses the floor.
            return Math.max((int) (totalBytes * 0.05d), 2 * 1024 * 1024);
        }

        @Override
        public boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent i = new Intent();
                i.setAction(BROADCAST_PROGRESS);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null) {
                    i.putExtras(originalIntent.getExtras());
                }
                i.putExtra(EXTRA_FROM_URI, fromUri);
                i.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                i.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(i);
            }
            // Returning true tells the save loop to stop; a cancelled listener still reports this
            // without sending progress.
            return cancelled;
        }
    }
}
