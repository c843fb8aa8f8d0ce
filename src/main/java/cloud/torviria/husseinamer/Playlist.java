package cloud.torviria.husseinamer;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of episodes with the podcast's metadata. className and simpleName name the
 * screen that owns the list, so a screen can tell whether AudioService's list is its own. The
 * current index and state follow AudioService while it plays this list.
 */
public class Playlist {
    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public String className;
    public String simpleName;
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;

    /**
     * An empty list.
     */
    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
        this.simpleName = id;
        this.className = "cloud.torviria.husseinamer." + id;
    }

    /**
     * The list as the file last loaded it. The context is not needed by the file format.
     */
    public Playlist(PlaylistFile file, Context context) {
        this(file.playlist.id, file.playlist.title);
        author = file.playlist.author;
        imageUrl = file.playlist.imageUrl;
        description = file.playlist.description;
        link = file.playlist.link;
        items.addAll(file.playlist.items);
    }

    public int size() {
        return items.size();
    }

    /**
     * Null outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * -1 when there is no current track.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list clears the current track.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Lists are the same when their ids are equal, whichever instance holds them. False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * A playlist's saved form, a UTF-8 JSON object in the app's files directory:
     * {"timestamp": epoch ms of the save, "id", "title", "author", "imageUrl", "description",
     * "link", "items": [{"uri", "title", "subtitle", "artist", "pubDate", "description",
     * "trackType", "duration"}]}. Null strings are left out.
     */
    public static class PlaylistFile {
        public enum FileState {
            PENDING,
            RUNNING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        /**
         * When the file was saved, in epoch ms. Set by save and read back by load.
         */
        public long timestamp;
        /**
         * May be set to CANCELLED from another thread while load runs.
         */
        public volatile FileState state = FileState.PENDING;

        private Playlist playlist;

        /**
         * For loading.
         */
        public PlaylistFile() {
        }

        /**
         * For saving the given list.
         */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when there is no such file and IOException when it cannot
         * be read or parsed. A cancel stops the load between items and leaves the state CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;

            try {
                final JSONObject json = new JSONObject(readText(context, filename));
                timestamp = json.optLong("timestamp", 0L);

                final Playlist loaded = new Playlist(optString(json, "id"), optString(json, "title"));
                loaded.author = optString(json, "author");
                loaded.imageUrl = optString(json, "imageUrl");
                loaded.description = optString(json, "description");
                loaded.link = optString(json, "link");

                final JSONArray array = json.optJSONArray("items");
                final int count = array != null ? array.length() : 0;
                for (int i = 0; i < count; i++) {
                    if (isCancelled()) {
                        return;
                    }
                    final JSONObject itemJson = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(optString(itemJson, "uri"),
                            optString(itemJson, "title"), optString(itemJson, "description"),
                            optString(itemJson, "trackType"));
                    item.subtitle = optString(itemJson, "subtitle");
                    item.artist = optString(itemJson, "artist");
                    item.pubDate = optString(itemJson, "pubDate");
                    item.duration = itemJson.optInt("duration", 0);
                    loaded.items.add(item);
                }

                playlist = loaded;
                if (!isCancelled()) {
                    state = FileState.FINISHED;
                }
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the list with the current time as its timestamp, replacing any earlier file.
         */
        public void save(Context context, String filename) throws IOException {
            state = FileState.RUNNING;
            try {
                timestamp = System.currentTimeMillis();

                final JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("description", playlist.description);
                json.put("link", playlist.link);

                final JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    final JSONObject itemJson = new JSONObject();
                    itemJson.put("uri", item.uri);
                    itemJson.put("title", item.title);
                    itemJson.put("subtitle", item.subtitle);
                    itemJson.put("artist", item.artist);
                    itemJson.put("pubDate", item.pubDate);
                    itemJson.put("description", item.description);
                    itemJson.put("trackType", item.trackType);
                    itemJson.put("duration", item.duration);
                    array.put(itemJson);
                }
                json.put("items", array);

                final OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                state = FileState.FINISHED;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Unable to write playlist file " + filename, e);
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            }
        }

        private static String readText(Context context, String filename) throws IOException {
            final InputStream in = context.openFileInput(filename);
            try {
                final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        /**
         * Null when the key is absent, which is how null strings are saved.
         */
        private static String optString(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a list from index-aligned resource arrays on the manager's worker thread. cancel may
     * be called from another thread; addTracks then stops between tracks.
     */
    public static class PlaylistExpander {
        public enum ExpanderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public volatile ExpanderState state = ExpanderState.PENDING;

        private final Playlist playlist;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        /**
         * Appends one track per entry of files. A missing entry in the other arrays leaves that
         * field null.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = ExpanderState.RUNNING;

            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return this;
                }
                playlist.items.add(new AudioItem(files[i], elementAt(titles, i),
                        elementAt(descriptions, i), elementAt(trackTypes, i)));
            }
            return this;
        }

        /**
         * The list with the metadata fields copied in.
         */
        public Playlist build() {
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            if (!isCancelled()) {
                state = ExpanderState.FINISHED;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        private static String elementAt(String[] array, int index) {
            return (array != null && index < array.length) ? array[index] : null;
        }
    }
}
