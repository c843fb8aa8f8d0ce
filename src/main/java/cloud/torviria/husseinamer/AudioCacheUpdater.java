package cloud.torviria.husseinamer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache AUDIO_CACHE_FILENAME (the registered map when
 * AudioCacheService has one, else the file's contents, or a new map when there is no file), saves
 * that file and broadcasts SAVED, or ERROR or CANCELLED. Every broadcast carries the incoming
 * extras (AUTOPLAY, AUTOPLAY_INTENT, ...) plus KEY and PATH. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED =
        "org.example.audioapp.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
        "org.example.audioapp.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "org.example.audioapp.extra.KEY";
    private static final String EXTRA_PATH = "org.example.audioapp.extra.PATH";
    private static final String BROADCAST_SAVED =
        "org.example.audioapp.AudioCacheUpdater.broadcast.SAVED";
    private static final String BROADCAST_ERROR =
        "org.example.audioapp.AudioCacheUpdater.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED =
        "org.example.audioapp.AudioCacheUpdater.broadcast.CANCELLED";

    /**
     * Its own id, so stopping this service does not remove the saver's or AudioCacheService's
     * notification.
     */
    private static final int NOTIFICATION_ID = 0x43550001;

    /**
     * Set on the main thread in onDestroy and read on the worker thread.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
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
        startForeground(NOTIFICATION_ID, AudioCacheSaver.createForegroundNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Any other action is ignored, without a broadcast.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra(EXTRA_KEY);
        final String path = intent.getStringExtra(EXTRA_PATH);
        // All three extras are required. If any one is missing or empty, the answer is ERROR and
        // nothing is read or written.
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0 ||
                path == null || path.length() == 0) {
            broadcast(BROADCAST_ERROR, intent);
            return;
        }
        try {
            // A registered map is changed in place, so its statusListener hears DOWNLOADED.
            AudioCacheMap map = AudioCacheService.findCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.readFile(
                        this, filename, AudioCacheService.defaultCacheSize());
                } catch (final FileNotFoundException e) {
                    // When there is no file yet, the work starts from an empty map. Any other read
                    // error ends in ERROR.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            // A service destroyed before the change leaves the map and the file as they were.
            if (cancelled) {
                broadcast(BROADCAST_CANCELLED, intent);
                return;
            }
            // Path, then flag, then status: setStatus is what notifies, so a listener told
            // DOWNLOADED already finds the path and the flag.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            // The file is written even for a registered map, so that it matches the map.
            AudioCacheMap.writeFile(this, filename, map);
            broadcast(BROADCAST_SAVED, intent);
        } catch (final IOException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, intent);
        }
    }

    /**
     * The incoming extras are copied first; KEY and PATH come from them as well.
     */
    private void broadcast(final String action, final Intent work) {
        final Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The incoming extras are kept, but its action is not.
        intent.putExtras(work);
        broadcastManager.sendBroadcast(intent);
    }
}
