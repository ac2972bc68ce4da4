/*
 * Holds one track's URI, tags and kind, built through AudioItemBuilder since the constructor is
 * private. The kind and URI scheme decide how it is played and whether it may be cached, and
 * sameItem compares tracks by URI alone, while equals compares every field. The Parcel form writes
 * the seven fields in a fixed order that createFromParcel reads back in the same order.
 */
package com.dorrazo.mp3.offline;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. Parcelable so that the screen can keep the item whose info is being
 * fetched across recreation.
 */
public class AudioItem implements Parcelable {
    /**
     * The bundled R.array.Audio597522_track_types holds these names.
     */
    public enum AudioItemType {
        /**
         * The names are stored as strings in parcels, so renaming a constant breaks reading older
         * parcels.
         */
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * The fields are public, so a change to this shared item shows in every later empty() result.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public AudioItemType type;

    private AudioItem() {
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isCacheable() {
        // A remote item with no type counts as cacheable; only a live stream is excluded.
        return isRemote() && (type == null || !type.isLiveStream());
    }

    public boolean isAsset() {
        return type == AudioItemType.ASSET;
    }

    /**
     * The same track: both URIs are equal after normalizeUri, ignoring case. Null items or URIs
     * never match.
     */
    public static boolean sameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    /**
     * Trims the URI and drops a trailing slash, so "http://host/live/" and "http://host/live"
     * compare equal. Null gives "".
     */
    public static String normalizeUri(String uri) {
        String result = uri != null ? uri.trim() : "";
        return result.endsWith("/") ? result.substring(0, result.length() - 1) : result;
    }

    /**
     * One shared item with every field null.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Unlike sameItem, every field must match exactly and case matters, so two items with the
        // same URI but different titles are not equal.
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(album, other.album)
                && Objects.equals(artist, other.artist) && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields equals compares, so equal items hash alike.
        return Objects.hash(uri, title, description, album, artist, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // A null type is written as a null string and read back as null.
        dest.writeString(type != null ? type.name() : null);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            String type = in.readString();
            // valueOf throws IllegalArgumentException for a name no constant has.
            item.type = type != null ? AudioItemType.valueOf(type) : null;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class AudioItemBuilder {
        public String uri;
        public String title;
        public String description;
        public String album;
        public String artist;
        public String year;
        public AudioItemType type;

        /**
         * Every field is copied, so later changes to the builder do not reach an item already
         * built.
         */
        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.album = album;
            item.artist = artist;
            item.year = year;
            item.type = type;
            return item;
        }
    }
}
