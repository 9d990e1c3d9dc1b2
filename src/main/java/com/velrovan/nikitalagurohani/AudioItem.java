/*
 * Value type for one playlist entry: address, title, description and a Type, plus artist, album
 * and year, which are filled in later. Helper methods classify the address by its text alone
 * (asset, remote, cacheable) and compare items. The Parcelable code lets items travel in intents
 * and bundles.
 */
package com.velrovan.nikitalagurohani;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset file (relative to the playlist's folder), a remote file, a
 * live stream, or an entry that lists further tracks.
 */
public class AudioItem implements Parcelable {

    /** What kind of address an item holds, as named in the track type arrays. */
    public enum Type {
        /**
         * These names double as the parcel form, since writeToParcel stores type.name() and
         * createFromParcel uses valueOf.
         */
        FILE, STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** "file", "stream" or "playlist" in any case; anything else is FILE. */
        public static Type fromString(String name) {
            // Matching ignores case, so "Stream" gives STREAM. Null, empty or unknown text matches
            // nothing and gives FILE.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * empty() always returns this one shared instance, never a new one.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are null or both have the same address. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // When either item is null, the result is true only if both are.
        if (a == null || b == null) {
            return a == b;
        }
        return equal(a.uri, b.uri);
    }

    /** Same address, title and type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    /** An address with no scheme that is not an absolute path names a file in the assets. */
    public boolean isAsset() {
        return uri != null && !uri.contains("://") && !uri.startsWith("/");
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Remote files can be downloaded and kept; live streams cannot. */
    public boolean isCacheable() {
        return isRemote() && !type.isLiveStream();
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match createFromParcel exactly: the three constructor strings and
        // the type name come first, then artist, album and year.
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
            // Java evaluates arguments from left to right, so these reads happen in the order they
            // were written.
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
