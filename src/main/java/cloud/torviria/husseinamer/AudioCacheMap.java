package cloud.torviria.husseinamer;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache of one cache file: a CacheItem (status, saved position, file path, downloaded
 * flag) per episode URL. It holds at most capacity URLs; when full, the least recently used one
 * is dropped and its downloaded file deleted. The map is used from the main thread and from the
 * loader, saver and updater threads, so every access is synchronized on it. Listeners are called
 * outside the lock.
 */
public class AudioCacheMap {
    /**
     * Shared empty instance. It is never given listeners or modified.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * First int of a cache file. The file then holds the entry count and, per entry from least to
     * most recently used: URL, status name, progress, path and downloaded flag.
     */
    private static final int FILE_VERSION = 1;

    /**
     * Relative to the root of external storage; getDirectory resolves it to an absolute path.
     */
    private static final String DIRECTORY =
        "Android/data/cloud.torviria.husseinamer/files/audio";

    /**
     * Volatile because listeners are set and read on different threads without the lock.
     */
    public volatile AudioCacheApi.StatusListener statusListener;

    public volatile DeleteListener deleteListener;

    /**
     * With 0, every put is evicted at once, so a map of capacity 0 stays empty.
     */
    private final int capacity;

    /**
     * Kept in access order, so the eldest entry is the least recently used one.
     */
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // True selects access order: a get moves its entry to the end, just as a put does. That is
        // why even the read methods hold the lock.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                // Runs inside put with the lock held, right after an insert, when the size can be
                // at most one over capacity.
                if (size() > AudioCacheMap.this.capacity) {
                    // Only the file of the dropped entry is deleted. The listener hears of it
                    // later, from the task.
                    deleteDownloadedFile(eldest.getKey(), eldest.getValue());
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Deletes an evicted URL's downloaded file off the main thread and reports the result to
     * whichever DeleteListener is set when the delete finishes.
     */
    private void deleteDownloadedFile(final String key, final CacheItem item) {
        if (item.downloaded && item.path.length() > 0) {
            final String path = item.path;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onResult(final boolean deleted) {
                    // The listener is read when the delete finishes, not at the time of eviction.
                    final DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, path, deleted);
                    }
                }
            }).execute(path);
        }
    }

    /**
     * The item for url, created when missing. Null for a null or empty url, which is never stored.
     * Call with the lock held.
     */
    private CacheItem obtain(final String url) {
        if (url == null || url.length() == 0) {
            return null;
        }
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            // This put may evict the least recently used entry.
            items.put(url, item);
        }
        return item;
    }

    private void notifyStatus(final String url, final CacheItem.Status status) {
        // Copied to a local so the field cannot change to null between the check and the call.
        final AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(url, status);
        }
    }

    /**
     * Getters return copies, so callers never touch a stored item outside the lock.
     */
    private static CacheItem copyOf(final CacheItem item) {
        final CacheItem copy = new CacheItem();
        copy.status = item.status;
        copy.progress = item.progress;
        copy.path = item.path;
        copy.downloaded = item.downloaded;
        return copy;
    }

    /**
     * Copies of all entries, from least to most recently used.
     */
    private synchronized Map<String, CacheItem> snapshot() {
        // An insertion-ordered copy keeps the source's order from least to most recently used, and
        // reading it does not reorder anything.
        final Map<String, CacheItem> copy = new LinkedHashMap<String, CacheItem>();
        for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
            copy.put(entry.getKey(), copyOf(entry.getValue()));
        }
        return copy;
    }

    public synchronized boolean contains(final String url) {
        // Unlike get, containsKey does not count as an access and leaves the order unchanged.
        return items.containsKey(url);
    }

    /**
     * A copy of the url's item, or CacheItem.empty() for an unknown url.
     */
    public synchronized CacheItem getItem(final String url) {
        // Even this read moves url to most recently used.
        final CacheItem item = items.get(url);
        return item != null ? copyOf(item) : CacheItem.empty();
    }

    public synchronized CacheItem.Status getStatus(final String url) {
        final CacheItem item = items.get(url);
        return item != null ? item.status : CacheItem.Status.NONE;
    }

    /**
     * Every call is reported to statusListener.
     */
    public void setStatus(final String url, final CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = obtain(url);
            if (item == null) {
                return;
            }
            item.status = status;
        }
        // Called outside the lock, so a listener that calls back into the map or blocks does not
        // hold up other threads.
        notifyStatus(url, status);
    }

    /**
     * The saved position in ms, 0 for an unknown url.
     */
    public synchronized int getProgress(final String url) {
        final CacheItem item = items.get(url);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(final String url, final int progress) {
        final CacheItem item = obtain(url);
        if (item != null) {
            // Progress changes are never reported to statusListener.
            item.progress = progress;
        }
    }

    public void setProgressAndStatus(
        final String url, final int progress, final CacheItem.Status status) {
        synchronized (this) {
            final CacheItem item = obtain(url);
            if (item == null) {
                return;
            }
            item.progress = progress;
            item.status = status;
        }
        notifyStatus(url, status);
    }

    public synchronized boolean isDownloaded(final String url) {
        final CacheItem item = items.get(url);
        return item != null && item.downloaded;
    }

    public synchronized void setDownloaded(final String url, final boolean downloaded) {
        final CacheItem item = obtain(url);
        if (item != null) {
            item.downloaded = downloaded;
        }
    }

    /**
     * The url's file path, "" when unknown.
     */
    public synchronized String getFilePath(final String url) {
        final CacheItem item = items.get(url);
        return item != null ? item.path : "";
    }

    public synchronized void setPath(final String url, final String path) {
        final CacheItem item = obtain(url);
        if (item != null) {
            // Null is stored as "", since writeFile's writeUTF cannot write null.
            item.path = path != null ? path : "";
        }
    }

    /**
     * The name part of the url's file path, "" when there is none.
     */
    public String getFileName(final String url) {
        final String path = getFilePath(url);
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * The app's audio folder on external storage. It is not created here.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getAbsolutePath();
    }

    /**
     * A path in getDirectory for url: the hex hash of the whole url, so that different urls with
     * the same last segment do not share a file, then the url's last path segment with any
     * character other than letters, digits, '.', '-' and '_' replaced by '_'. For example
     * "http://host/feed/episode1.mp3?x=1" gives ".../audio/1a2b3c4d_episode1.mp3".
     */
    public String createFilePath(final String url) {
        String name = url != null ? url : "";
        int end = name.length();
        // The query and the fragment are cut off, whichever comes first, so neither ends up in the
        // file name.
        final int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        final int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        name = name.substring(0, end);
        // With no '/', lastIndexOf gives -1, so the whole string is kept.
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A url ending in '/' leaves no name, so a fixed name is used instead.
        if (name.length() == 0) {
            name = "audio";
        }
        // A negative hash prints as eight hex digits; for example, -1 gives "ffffffff".
        final String hash = Integer.toHexString(url != null ? url.hashCode() : 0);
        return new File(getDirectory(), hash + "_" + name).getAbsolutePath();
    }

    /**
     * Copies other's entries into this map. For a url in both, other's status and progress win,
     * and other's path and downloaded flag win when other has a path. No status is reported.
     */
    public void mergeFrom(final AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // Taken under other's lock alone, before this lock is taken. The two locks are never held
        // together, so two merges in opposite directions cannot deadlock.
        final Map<String, CacheItem> entries = other.snapshot();
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                final CacheItem from = entry.getValue();
                // Entries arrive least recently used first, so other's most recent entries also
                // end up most recent here and are the last to be evicted. Each insert may evict
                // one of this map's entries.
                final CacheItem item = obtain(entry.getKey());
                if (item == null) {
                    continue;
                }
                item.status = from.status;
                item.progress = from.progress;
                // An entry without a path keeps this map's path and downloaded flag.
                if (from.path.length() > 0) {
                    item.path = from.path;
                    item.downloaded = from.downloaded;
                }
            }
        }
    }

    /**
     * Reads the cache file filename of the app's files directory into a new map without
     * listeners. A missing file throws FileNotFoundException; a damaged one IOException.
     * Synchronized with writeFile, so a file is never read while it is being written.
     */
    static synchronized AudioCacheMap readFile(
        final Context context, final String filename, final int capacity) throws IOException {
        // Capacity applies while reading. A file with more entries than capacity keeps only its
        // most recent ones, and the downloaded files of the dropped entries are deleted.
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        final DataInputStream in =
            new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version");
            }
            // A negative count reads no entries. A file that ends early throws EOFException, which
            // is an IOException.
            final int count = in.readInt();
            for (int i = 0; i < count; i++) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for an unknown name; the catch below
                // turns it into an IOException.
                item.status = CacheItem.Status.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                // The map is not shared yet, but every put stays under its lock to keep the
                // class's rule.
                synchronized (map) {
                    map.items.put(key, item);
                }
            }
        } catch (final IllegalArgumentException e) {
            // an unknown status name
            throw new IOException("Damaged cache file", e);
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes map into the cache file filename of the app's files directory, replacing it.
     */
    static synchronized void writeFile(
        final Context context, final String filename, final AudioCacheMap map) throws IOException {
        // Snapshot first, so the map's own lock is not held during the file I/O.
        final Map<String, CacheItem> entries = map.snapshot();
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
            context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            out.writeInt(FILE_VERSION);
            out.writeInt(entries.size());
            for (final Map.Entry<String, CacheItem> entry : entries.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // Statuses are stored by name, so renaming a Status constant makes older files
                // fail to read as damaged.
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
            }
        } finally {
            out.close();
        }
    }

    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }
}
