package com.mivorio.dev640835.app634878;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a packaged asset, a remote file or a live stream. Travels between
 * components as a Parcelable (extras AUDIO_ITEM and CURRENT_ITEM).
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, parsed from the track-type strings of the playlist arrays.
     */
    public enum TrackType {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live"),
        /** Kind of the shared "no item". */
        NONE("");

        private final String code;

        TrackType(String code) {
            this.code = code;
        }

        /** Live (SHOUTcast) stream. */
        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The kind named by a track-type string ("asset", "remote" or "live").
         *
         * @throws IllegalArgumentException for any other string
         */
        public static TrackType fromString(String code) {
            if (code != null) {
                String trimmed = code.trim();
                for (TrackType type : values()) {
                    if (type != NONE && type.code.equalsIgnoreCase(trimmed)) {
                        return type;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + code);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.NONE);

    /** Asset path (relative to Playlist.folder), remote file URL or stream URL; cache key. */
    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri != null ? uri : "";
        this.title = title != null ? title : "";
        this.description = description != null ? description : "";
        this.artist = "";
        this.album = "";
        this.year = "";
        this.type = type != null ? type : TrackType.NONE;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        type = TrackType.valueOf(in.readString());
    }

    /** The shared "no item". */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** Same track: both non-null with the same address and kind. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** Share text appends the address: true for remote files and live streams. */
    public boolean isShareable() {
        return type == TrackType.REMOTE || type == TrackType.LIVE;
    }

    /** Packaged asset under the playlist's asset folder. */
    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote file that may be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** Same track as other (same address and kind); other may be null or empty(). */
    public boolean isSameAs(AudioItem other) {
        if (other == this) {
            return true;
        }
        return other != null && type == other.type && uri.equals(other.uri);
    }

    @Override
    public String toString() {
        return type + ":" + uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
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
