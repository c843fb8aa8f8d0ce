package cloud.torviria.husseinamer;

import android.content.Context;

/**
 * One episode URL's entry in the audio cache: its status, saved position (ms), file path and
 * whether the file has been downloaded.
 */
public class CacheItem {
    public Status status = Status.NONE;
    public int progress;
    public String path = "";
    public boolean downloaded;

    public static CacheItem empty() {
        return new CacheItem();
    }

    public enum Status {
        NONE(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        STREAMING(R.string.status_streaming),
        PLAYING(R.string.status_playing),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        private final int labelResId;

        Status(int labelResId) {
            this.labelResId = labelResId;
        }

        /**
         * The status line's text; NONE has none.
         */
        public String getLabel(Context context) {
            return labelResId == 0 ? "" : context.getString(labelResId);
        }
    }
}
