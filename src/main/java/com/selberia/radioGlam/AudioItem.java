package com.selberia.radioGlam;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One entry of a playlist: where its audio is (an asset, a remote file or a live stream), its
 * title and description, and the tags read for it. Parcelable, so it can be kept in a saved
 * state or sent in an intent.
 */
public class AudioItem implements Parcelable {

    /** Where the audio comes from. The station arrays name these in lower case. */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public boolean isStream() {
            return this == STREAM;
        }
    }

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

    /** An item with no audio, for comparing against when nothing plays. */
    public static AudioItem none() {
        return new AudioItem("", "", "", Type.REMOTE);
    }

    /** True when both are null or both have the same uri. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return Objects.equals(a.uri, b.uri);
    }

    /** The uri without surrounding blanks; "" for null. */
    public static String normalizeUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** A remote file, which can be downloaded to the cache; live streams cannot. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** Whether the uri is worth sharing, that is, it is an http or https address. */
    public boolean shouldShareUri() {
        String lower = normalizeUri(uri).toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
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
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
                && Objects.equals(description, other.description) && Objects.equals(artist, other.artist)
                && Objects.equals(album, other.album) && Objects.equals(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, type);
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
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type == null ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            String type = in.readString();
            item.type = type == null ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
