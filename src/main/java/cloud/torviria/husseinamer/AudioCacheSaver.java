package cloud.torviria.husseinamer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.findCacheMap) into that file of the
 * app's files directory and broadcasts SAVED, ERROR or CANCELLED, each with FILENAME. It is
 * started as a foreground service, so every start shows a small notification.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "org.example.audioapp.extra.FILENAME";
    private static final String BROADCAST_SAVED =
        "org.example.audioapp.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR =
        "org.example.audioapp.AudioCacheSaver.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED =
        "org.example.audioapp.AudioCacheSaver.broadcast.CANCELLED";

    /**
     * Not R.id.audio_download_notification: stopping this service removes its notification, which
     * must not take AudioCacheService's download notification with it.
     */
    private static final int NOTIFICATION_ID = 0x43530001;

    /**
     * Set on the main thread in onDestroy and read on the worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the cache's foreground services show while they work, on the "audio_cache"
     * channel that AudioCacheService creates.
     */
    static Notification createForegroundNotification(final Context context) {
        // The "audio_cache" channel must already exist when a service calls startForeground with
        // this notification.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Every start comes from startForegroundService, so each one goes into the foreground.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs before super on every start, so the service is in the foreground before the intent
        // is queued for the worker thread.
        startForeground(NOTIFICATION_ID, createForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Set before super. A write already running still finishes.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only a registered map is saved; this service never reads the file itself.
        final AudioCacheMap map = AudioCacheService.findCacheMap(filename);
        if (map == null) {
            // also covers a null or empty filename
            broadcast(BROADCAST_ERROR, filename);
            return;
        }
        // A service destroyed before the write leaves the file as it was.
        if (cancelled) {
            broadcast(BROADCAST_CANCELLED, filename);
            return;
        }
        try {
            // Holds AudioCacheMap's class lock, so it never overlaps a loader read or an updater
            // write.
            AudioCacheMap.writeFile(this, filename, map);
            broadcast(BROADCAST_SAVED, filename);
        } catch (final IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, filename);
        }
    }

    private void broadcast(final String action, final String filename) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader's broadcasts, these carry no MERGE_AND_DELETE.
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}
