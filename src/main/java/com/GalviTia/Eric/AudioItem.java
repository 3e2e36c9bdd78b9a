/*
 * A parcelable value describing one episode, with the location as its identity. isSameAs, matches
 * and hashCode look only at uri, while equals compares every field. The source decides how the
 * player opens the item, and EMPTY is a sentinel that is compared by reference.
 */
package com.GalviTia.Eric;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One episode of a playlist. The uri is its location and the key that the cache and the broadcasts
 * use; source tells where the audio comes from.
 */
public class AudioItem implements Parcelable {

    /**
     * Where an item's audio comes from, as named in the track types array: an asset in the
     * playlist's folder, a file on the device, a remote file, or a live stream.
     */
    public enum Source {
        /**
         * Names matter: the parcel stores name(), and valueOf on read fails for a name it does not
         * know.
         */
        ASSET, FILE, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * AudioService's hasTrack tests identity against this instance, so an empty-looking copy
     * rebuilt from a parcel does not count as empty.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", Source.REMOTE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String date;
    public String author;
    public String summary;
    public String pubDate;
    /** Length in seconds; 0 when unknown. */
    public int duration;
    public Source source;

    public AudioItem(String uri, String title, Source source) {
        this.uri = uri;
        this.title = title;
        this.source = source;
    }

    /** The one shared item that stands for no item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both name the same location. */
    public static boolean matches(AudioItem a, AudioItem b) {
        // Two nulls match; a null and a non-null item never do.
        return a == b || (a != null && a.isSameAs(b));
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && EqualityUtils.areEqual(uri, other.uri);
    }

    /** A file or stream fetched over HTTP. */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Ships with the app, in its assets. */
    public boolean isLocal() {
        return source == Source.ASSET;
    }

    /** A file already on the device's storage. */
    public boolean isExternal() {
        return source == Source.FILE;
    }

    public boolean isAssetFile() {
        return source == Source.ASSET;
    }

    public boolean isStreamOnly() {
        return source.isLive();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // Two items with the same uri but different titles are the same by isSameAs yet unequal
        // here; hashCode uses uri alone, which keeps it consistent with both.
        return EqualityUtils.areEqual(uri, other.uri) && EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(description, other.description)
                && EqualityUtils.areEqual(album, other.album) && EqualityUtils.areEqual(artist, other.artist)
                && EqualityUtils.areEqual(date, other.date) && EqualityUtils.areEqual(author, other.author)
                && EqualityUtils.areEqual(summary, other.summary)
                && EqualityUtils.areEqual(pubDate, other.pubDate) && duration == other.duration
                && source == other.source;
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Ten strings, then the int; createFromParcel reads them in exactly this order, with
        // source at index 9.
        out.writeStringArray(new String[] { uri, title, description, album, artist, date, author,
                summary, pubDate, source.name() });
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] s = in.createStringArray();
            // Index 9 holds source's name, as written in writeToParcel.
            AudioItem item = new AudioItem(s[0], s[1], Source.valueOf(s[9]));
            item.description = s[2];
            item.album = s[3];
            item.artist = s[4];
            item.date = s[5];
            item.author = s[6];
            item.summary = s[7];
            item.pubDate = s[8];
            // The duration follows the string array, matching the write order.
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
