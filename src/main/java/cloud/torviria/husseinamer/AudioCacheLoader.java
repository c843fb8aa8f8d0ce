package cloud.torviria.husseinamer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME of the app's files directory into a new AudioCacheMap, registers
 * it with AudioCacheService.registerCache under that name and broadcasts LOADED. Otherwise it
 * broadcasts FILE_NOT_FOUND, ERROR or CANCELLED. Every broadcast echoes FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    /**
     * The same extra name that AudioCacheSaver uses, so both services' broadcasts carry FILENAME
     * under one key.
     */
    private static final String EXTRA_FILENAME = "org.example.audioapp.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
        "org.example.audioapp.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_LOADED =
        "org.example.audioapp.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_FILE_NOT_FOUND =
        "org.example.audioapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    private static final String BROADCAST_ERROR =
        "org.example.audioapp.AudioCacheLoader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED =
        "org.example.audioapp.AudioCacheLoader.broadcast.CANCELLED";

    /**
     * Set on the main thread in onDestroy and read on the worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Set before super. A read already running still finishes and is then reported as
        // CANCELLED.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to false and is only echoed back; this service never merges or deletes
        // anything.
        final boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
        if (filename == null || filename.length() == 0) {
            // A null or empty name is echoed back exactly as it was received.
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
            return;
        }
        try {
            // The default size is used, not the capacity of any map already registered under this
            // name.
            final AudioCacheMap map =
                AudioCacheMap.readFile(this, filename, AudioCacheService.defaultCacheSize());
            // Checked after the read, so a cancel during loading wins and nothing is registered.
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, filename, mergeAndDelete);
            } else {
                AudioCacheService.registerCache(filename, map);
                broadcast(BROADCAST_LOADED, filename, mergeAndDelete);
            }
        } catch (final FileNotFoundException e) {
            // A missing file is reported separately from other read errors. In both cases nothing
            // is registered.
            broadcast(BROADCAST_FILE_NOT_FOUND, filename, mergeAndDelete);
        } catch (final IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename, mergeAndDelete);
        }
    }

    private void broadcast(final String action, final String filename,
                           final boolean mergeAndDelete) {
        final Intent intent = new Intent(action);
        // A receiver's filter must list CATEGORY_DEFAULT, or this broadcast does not match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MERGE_AND_DELETE, mergeAndDelete);
        broadcastManager.sendBroadcast(intent);
    }
}
