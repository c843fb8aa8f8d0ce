package cloud.torviria.husseinamer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The track type is one of the values of
 * R.array.Podcast25764_track_types and decides where the episode plays from. Parcelable, because
 * AudioService sends the current item with each STATE_CHANGED broadcast.
 */
public class AudioItem implements Parcelable {
    public String uri;
    public String title;
    public String subtitle;
    public String artist;
    public String pubDate;
    public String description;
    public String trackType;
    /**
     * In seconds; 0 while unknown.
     */
    public int duration;

    public AudioItem(String uri, String title, String description, String trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; the two must change
     * together.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        subtitle = in.readString();
        artist = in.readString();
        pubDate = in.readString();
        description = in.readString();
        trackType = in.readString();
        duration = in.readInt();
    }

    /**
     * Plays from the app itself, never through the cache.
     */
    public boolean isLocal() {
        // A null or unknown trackType is neither local, stream-only nor downloadable, and
        // AudioService streams it from its uri.
        return "local".equals(trackType);
    }

    /**
     * Plays from its URL and cannot be downloaded.
     */
    public boolean isStreamOnly() {
        return "stream".equals(trackType);
    }

    public boolean isDownloadable() {
        // "downloaded" counts as downloadable as well, so both types play from the cache file when
        // the cache has one.
        return "download".equals(trackType) || "downloaded".equals(trackType);
    }

    /**
     * Items are the same episode when their uris are equal. False for null.
     */
    public boolean isSameAs(AudioItem other) {
        // Two items whose uris are both null are not the same.
        return other != null && uri != null && uri.equals(other.uri);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(subtitle);
        out.writeString(artist);
        out.writeString(pubDate);
        out.writeString(description);
        out.writeString(trackType);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
