/*
 * Describes a track by its uri, display fields and Source. isSameAs and areSame compare tracks by
 * uri alone. The object is written to and rebuilt from a Parcel field by field, in a fixed order.
 */
package com.ixnetra.oraisomulih;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file (such as a podcast episode) or a live stream.
 * It travels in intents and saved state.
 */
public class AudioItem implements Parcelable {

    /**
     * Where the audio comes from, as named in a screen's track types array.
     */
    public enum Source {
        /**
         * createFromParcel reads the source back by name with valueOf, so renaming a constant
         * breaks items parcelled under the old name.
         */
        ASSET, REMOTE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its source is REMOTE, yet isRemote answers false because its uri is empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String date;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * The shared empty item: its uri is "", so no track is the same as it.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        // Decided by the uri alone, whatever the source: an ASSET item with an http uri still
        // counts as remote.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        // A bare absolute path such as "/sdcard/a.mp3" counts, as does a file: uri.
        return uri != null && (uri.startsWith("file:") || uri.startsWith("/"));
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * Two items are the same track when their uris are equal.
     */
    public boolean isSameAs(AudioItem other) {
        // An empty or null uri matches nothing, not even the item itself; areSame still treats an
        // item as the same as itself through its identity test.
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and a non-null item do not, whichever side is null.
        return a == b || (a != null && a.isSameAs(b));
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
        out.writeString(album);
        out.writeString(artist);
        out.writeString(date);
        // source must be set, since name() on null throws; the other fields may be null and travel
        // as null strings.
        out.writeString(source.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the exact order writeToParcel wrote them. album, artist and date
            // are set afterwards because the constructor does not take them.
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String album = in.readString();
            String artist = in.readString();
            String date = in.readString();
            AudioItem item = new AudioItem(uri, title, description, Source.valueOf(in.readString()));
            item.album = album;
            item.artist = artist;
            item.date = date;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
