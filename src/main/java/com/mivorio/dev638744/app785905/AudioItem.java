package com.mivorio.dev638744.app785905;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: a bundled asset (its url is a file name under the playlist's
 * folderPath), a remote file, a live stream, or a podcast feed not yet expanded.
 */
public class AudioItem implements Parcelable {

    /** The kinds of item; the track-type arrays hold their names in lower case. */
    public enum Type {
        ASSET, FILE, STREAM, FEED;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** The item's kind (the screens ask it {@code liveInfo.isLive()}). */
    public final Type liveInfo;

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        liveInfo = Type.valueOf(type.toUpperCase(Locale.ROOT));
    }

    /** A placeholder that matches no real item. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, "file");
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.matches(b));
    }

    /** The same track: the same URL. */
    public boolean matches(AudioItem other) {
        return other != null && url != null && url.equals(other.url);
    }

    public boolean isAsset() {
        return liveInfo == Type.ASSET;
    }

    public boolean isDownloadable() {
        return liveInfo == Type.FILE;
    }

    /** Remote items share their URL. */
    public boolean shouldShareUrl() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(liveInfo.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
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
