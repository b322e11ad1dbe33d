package com.cyrezo.mp3;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The uri is an asset file name (relative to the playlist's folder), a
 * file path or a web URL, as its type says.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, named in the Audio4600NN_track_types arrays.
     */
    public enum TrackType {
        /** A file in the app's assets, under the playlist's folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** An audio file on a web server; it can be cached. */
        URL,
        /** A live stream (for example a Shoutcast server). */
        STREAM,
        /** A remote playlist (M3U or PLS) that expands into its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * The type named in a track_types array entry ("asset", "file", "url", "stream",
         * "playlist"). An empty or unknown name is told from the uri: a web URL, a path, else an
         * asset.
         */
        static TrackType of(String name, String uri) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            if (uri != null && (uri.startsWith("http://") || uri.startsWith("https://"))) {
                return URL;
            }
            if (uri != null && (uri.startsWith("/") || uri.startsWith("file:"))) {
                return FILE;
            }
            return ASSET;
        }
    }

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type = TrackType.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * A placeholder that matches no real track.
     */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only a file on a web server can be downloaded to the cache; a live stream has no end.
     */
    public boolean isCacheable() {
        return type == TrackType.URL;
    }

    /**
     * True when the uri is a web address worth showing or sharing.
     */
    public boolean hasUrl() {
        return (type == TrackType.URL || type == TrackType.STREAM) && !TextUtils.isEmpty(uri);
    }

    /**
     * The same track: same uri and title.
     */
    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public static boolean areSame(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.matches(second));
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
