package cloud.torviria.husseinamer;

/**
 * What the audio cache answers for an episode URL.
 */
public interface AudioCacheApi {
    int getProgress(String file);

    CacheItem.Status getStatus(String file);

    /**
     * AudioCacheMap calls this after every status set, outside its lock, even when the status is
     * unchanged.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
