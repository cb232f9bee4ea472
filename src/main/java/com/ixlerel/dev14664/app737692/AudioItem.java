package com.ixlerel.dev14664.app737692;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A track: an asset of the playlist's folder, a file at a URL or a live stream.
 */
public class AudioItem implements Parcelable {
    /** Where a track comes from; named in the track-type arrays as "asset", "url" or "live". */
    public enum Type {
        ASSET, URL, LIVE;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        /** The type that a track-type array names; URL for any other word. */
        public static Type fromName(String name) {
            if ("asset".equalsIgnoreCase(name)) {
                return ASSET;
            }
            return "live".equalsIgnoreCase(name) ? LIVE : URL;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    /** The asset's name in the playlist's folder, or the track's URL. */
    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The one "no track" item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A file at a URL can be downloaded into the cache; assets and live streams can't. */
    public boolean isCacheable() {
        return type == Type.URL;
    }

    /** Whether the track's URI means something outside the app, so sharing can name it. */
    public boolean isUriShareable() {
        return !isAsset() && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** The same track: same URI and type. */
    public boolean matches(AudioItem other) {
        return other != null && type == other.type && (uri == null ? other.uri == null : uri.equals(other.uri));
    }

    /** Null-safe: two nulls are the same track. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
