/*
 * Describes one playable track as a uri with its kind and display text, and carries it between
 * components as a Parcelable. The TrackType decides where the player reads the audio from. A
 * single shared empty instance stands in for "no track" and never matches any other item in
 * isSameTrack.
 */
package com.beldatec.suara.hobby;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist. It travels in intent extras and saved instance state. */
public class AudioItem implements Parcelable {

    /** Kind of a track, parsed from the Audio&lt;N&gt;_track_types strings */
    public enum TrackType {
        /** An audio file in the APK, at Playlist.folder + "/" + uri */
        ASSET,
        /** A remote audio file (http/https) */
        URL,
        /** A live stream (Shoutcast/Icecast) */
        STREAM,
        /** An M3U or PLS playlist file, an asset under the folder or an http(s) URL */
        PLAYLIST;

        public boolean isLive() {
            return this == STREAM;
        }

        /** Case-insensitive parse; an unknown or missing code is an asset */
        static TrackType parse(String code) {
            if (code != null) {
                for (TrackType type : values()) {
                    // The code is trimmed before matching, so " stream " parses as STREAM.
                    if (type.name().equalsIgnoreCase(code.trim())) return type;
                }
            }
            return ASSET;
        }
    }

    /**
     * Its null uri already keeps it from matching anything, and the identity checks in isSameTrack
     * exclude it as well.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** URL, or asset path relative to Playlist.folder; also the cache key */
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A non-null item that matches no track */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Remote and cacheable */
    public boolean isDownloadable() {
        return type == TrackType.URL;
    }

    /** The uri is a shareable URL to append to a share text */
    public boolean showsPath() {
        return type == TrackType.URL || type == TrackType.STREAM;
    }

    /** Same track, by uri; false for null or the empty item */
    public boolean isSameTrack(AudioItem other) {
        // Two items that both have a null uri never match, so tracks without a uri are never the
        // same track.
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    /** Null-safe isSameTrack */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameTrack(b);
    }

    // * * * Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // createFromParcel reads these strings back in exactly this order, and the first three
        // fill the constructor, so the two methods must change together.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The enum is written by name and read back with valueOf, so type must not be null when an
        // item is parcelled.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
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
