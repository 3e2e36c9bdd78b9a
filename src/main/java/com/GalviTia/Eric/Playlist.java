/*
 * Keeps an ordered episode list, the position in it, and the repeat and order modes that decide
 * what plays next. A playlist comes from PlaylistBuilder, which hands over its settings and its
 * own item list, or from JSON a PlaylistFile has read. toJson writes the keys the reading
 * constructor needs. advance and previous walk currentIndex through order(). The builder and the
 * file each expose a volatile state that another thread can set to CANCELLED.
 */
package com.GalviTia.Eric;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * An ordered list of episodes with a current index, the player state and the repeat and order
 * settings. Podcast26353_PlaylistManager builds one from the resource arrays (PlaylistBuilder) and
 * keeps it in a JSON file (PlaylistFile).
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum ExpansionMode { MANUAL }

    /** MANUAL is a next press; AUTO is the end of a track, where ONE_TRACK repeats the track. */
    public enum AdvanceMode { MANUAL, AUTO }

    /**
     * Identity for isSameAs; a built playlist without an id takes its path.
     */
    public String id;
    public String title;
    public String description;
    public String path;
    /**
     * A built playlist copies path here; a read one keeps its own folder key.
     */
    public String folder;
    public String baseUrl;
    public String author;
    public String artworkUrl;
    public String episodeClassName;
    /** The episode screen's class name and its simple name, which the episode screen matches. */
    public String className;
    public String classNamePart;
    /**
     * A built playlist holds the builder's own list, not a copy, so later addTracks calls on that
     * builder change it.
     */
    public List<AudioItem> items;
    /**
     * Neither state nor expansionMode is written by toJson, so a read playlist starts Stopped and
     * MANUAL.
     */
    public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public ExpansionMode expansionMode = ExpansionMode.MANUAL;
    /**
     * -1 means no start position; a built playlist copies it into currentIndex, so nothing is
     * current until advance moves to the first item in play order.
     */
    public int startIndex = -1;
    /**
     * Not bounds-checked: it may be -1 or past the end, and getItem then yields null.
     */
    private int currentIndex;
    /** Fixes the order that SHUFFLE plays for as long as this playlist lives. */
    private final long shuffleSeed = new Random().nextLong();

    private Playlist(PlaylistBuilder builder) {
        id = builder.id != null ? builder.id : builder.path;
        title = builder.title;
        description = builder.description;
        path = builder.path;
        folder = builder.path;
        baseUrl = builder.baseUrl;
        author = builder.author;
        artworkUrl = builder.artworkUrl;
        episodeClassName = builder.episodeClassName;
        expansionMode = builder.expansionMode;
        playbackOrder = builder.playbackOrder;
        repeatMode = builder.repeatMode;
        items = builder.items;
        setClassName();
        // Field initializers have already run, so startIndex is -1 and currentIndex starts at -1.
        currentIndex = startIndex;
    }

    /**
     * Reads the playlist that a PlaylistFile holds. The context and the format byte are not needed
     * by the JSON form.
     */
    public Playlist(PlaylistFile file, Context context, byte format) throws IOException {
        // A missing required key throws JSONException and an unknown enum name throws
        // IllegalArgumentException; both leave as IOException.
        try {
            JSONObject json = file.json;
            id = string(json, "id");
            title = string(json, "title");
            description = string(json, "description");
            path = string(json, "path");
            folder = string(json, "folder");
            baseUrl = string(json, "baseUrl");
            author = string(json, "author");
            artworkUrl = string(json, "artworkUrl");
            episodeClassName = string(json, "episodeClassName");
            // Required: repeatMode, playbackOrder, startIndex, currentIndex, items and, per item,
            // source and duration; the string fields may be absent or null.
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            startIndex = json.getInt("startIndex");
            currentIndex = json.getInt("currentIndex");
            items = new ArrayList<>();
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"),
                        AudioItem.Source.valueOf(o.getString("source")));
                item.description = string(o, "description");
                item.album = string(o, "album");
                item.artist = string(o, "artist");
                item.date = string(o, "date");
                item.author = string(o, "author");
                item.summary = string(o, "summary");
                item.pubDate = string(o, "pubDate");
                item.duration = o.getInt("duration");
                items.add(item);
            }
            setClassName();
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    /**
     * isNull is true for an absent key as well as a JSON null, so both read as null; this matches
     * toJson, where putting a null value removes the key.
     */
    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    private void setClassName() {
        className = episodeClassName;
        // Takes the text after the last dot: "a.b.EpisodeActivity" gives "EpisodeActivity", a name
        // without a dot is kept whole (index -1 + 1 = 0), and no class name gives "".
        classNamePart = className != null ? className.substring(className.lastIndexOf('.') + 1) : "";
    }

    /** Nothing is shared between playlists that a comparison would have to set up first. */
    static void prepare() {
    }

    /** The screen's playlist keeps its state in a saved file where the app's files can be written. */
    static boolean hasSavedState(Context ctx) {
        return ctx.getFilesDir().canWrite();
    }

    /** True when both name the same playlist, whatever their items and settings. */
    public boolean isSameAs(Playlist other) {
        return other != null && EqualityUtils.areEqual(id, other.id);
    }

    public int size() {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    /** The item at index, or null when there is none. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** The index of the first item at uri, or -1. */
    public int indexOf(String uri) {
        for (int i = 0; i < size(); i++) {
            if (EqualityUtils.areEqual(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any value is accepted; with an index not in the list, getCurrentItem is null and advance
        // starts from the first item in play order.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentItem(int index) {
        return index != -1 && index == currentIndex;
    }

    /** The indices in the order they play: as listed, or shuffled when the order is SHUFFLE. */
    private List<Integer> order() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < size(); i++)
            order.add(i);
        if (playbackOrder == PlaybackOrder.SHUFFLE)
            Collections.shuffle(order, new Random(shuffleSeed));
        return order;
    }

    /**
     * Moves to the next track in play order and returns its index, or -1 past the last one when
     * nothing follows: ALL_TRACKS wraps to the first, and at the end of a track ONE_TRACK stays on it.
     */
    public int advance(AdvanceMode mode) {
        // Example with three SEQUENTIAL items: from 2 with OFF, order [0,1,2] has nothing after
        // position 2, so -1 is returned and currentIndex stays 2; with ALL_TRACKS it becomes 0.
        // From -1, indexOf gives -1 and the first item in order is chosen.
        if (size() == 0)
            return -1;
        // Only AUTO repeats the track; a MANUAL next under ONE_TRACK moves on as under OFF.
        if (mode == AdvanceMode.AUTO && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        List<Integer> order = order();
        int at = order.indexOf(currentIndex);
        if (at + 1 < size())
            return currentIndex = order.get(at + 1);
        if (repeatMode == RepeatMode.ALL_TRACKS)
            return currentIndex = order.get(0);
        // Nothing follows and there is no wrap, so currentIndex is left unchanged.
        return -1;
    }

    /**
     * Moves to the previous track in play order; before the first, ALL_TRACKS wraps to the last,
     * else it stays.
     */
    public int previous() {
        if (size() == 0)
            return -1;
        List<Integer> order = order();
        int at = order.indexOf(currentIndex);
        // Example: with order [2,0,1] and current 2 at position 0, OFF returns 2 again and
        // ALL_TRACKS moves to 1, the last in order.
        if (at > 0)
            return currentIndex = order.get(at - 1);
        return currentIndex = order.get(repeatMode == RepeatMode.ALL_TRACKS ? size() - 1 : 0);
    }

    /**
     * Writes every field except state and expansionMode; items must not be null, and each item's
     * source must be set for name().
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("title", title).put("description", description).put("path", path)
                .put("folder", folder).put("baseUrl", baseUrl).put("author", author)
                .put("artworkUrl", artworkUrl).put("episodeClassName", episodeClassName)
                .put("repeatMode", repeatMode.name()).put("playbackOrder", playbackOrder.name())
                .put("startIndex", startIndex).put("currentIndex", currentIndex);
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album)
                    .put("artist", item.artist).put("date", item.date).put("author", item.author)
                    .put("summary", item.summary).put("pubDate", item.pubDate)
                    .put("duration", item.duration).put("source", item.source.name()));
        }
        return json.put("items", array);
    }

    /** Builds a playlist from its settings and the tracks of the resource arrays. */
    public static class PlaylistBuilder {

        /**
         * PENDING until addTracks starts, RUNNING while tracks are added, COMPLETED after build,
         * CANCELLED once cancel is called.
         */
        public enum BuildState { PENDING, RUNNING, COMPLETED, CANCELLED }

        public volatile BuildState state = BuildState.PENDING;
        public String id;
        public String title;
        public String description;
        public String path;
        public String baseUrl;
        public String author;
        public String artworkUrl;
        public String episodeClassName;
        public ExpansionMode expansionMode = ExpansionMode.MANUAL;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Null after the id-and-title constructor until setContext is called; build then leaves a
         * null title as it is.
         */
        private Context context;

        public PlaylistBuilder(Context context) {
            this.context = context;
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** The context names the playlist after the app when it has no title of its own. */
        public PlaylistBuilder setContext(Context context) {
            this.context = context;
            return this;
        }

        /** Adds one track for each file, with its title, description and type (a Source name). */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are parallel, so the others must be at least as long as files. Type names
            // are upper-cased with Locale.US, so the match does not depend on the device locale;
            // an unknown name throws IllegalArgumentException. A cancel stops the loop but keeps
            // the tracks already added.
            state = BuildState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem(files[i], titles[i],
                        AudioItem.Source.valueOf(types[i].toUpperCase(Locale.US)));
                item.description = descriptions[i];
                items.add(item);
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        public Playlist build() {
            // build can run again after COMPLETED, and each call makes a new playlist sharing the
            // same item list.
            if (isCancelled())
                return null;
            if (title == null && context != null)
                title = TitleHelper.getTitle(context, TitleHelper.getTitleId(context));
            state = BuildState.COMPLETED;
            return new Playlist(this);
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }

    /** A playlist's saved form: JSON with the time it was written. */
    public static class PlaylistFile {

        public enum SaveState { PENDING, RUNNING, COMPLETED, FAILED, CANCELLED }

        public volatile SaveState state = SaveState.PENDING;
        /**
         * Milliseconds since the epoch, set by write when saving and by read from the saved JSON.
         */
        public long timestamp;
        /**
         * Only the playlist constructor sets this, and write needs it.
         */
        private Playlist playlist;
        JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file from the app's files. A missing file throws FileNotFoundException; a file
         * that is not a saved playlist leaves the state FAILED.
         */
        public void read(Context context, String filename) throws IOException {
            state = SaveState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each read, so one more buffer may be read after a
                // cancel, but it is not kept.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
            }
            if (isCancelled())
                return;
            try {
                // Decoded as UTF-8 to match write; a missing timestamp key also ends in FAILED.
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                state = SaveState.COMPLETED;
            } catch (JSONException e) {
                state = SaveState.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            // The timestamp is updated before serialising, even if serialising then fails.
            timestamp = System.currentTimeMillis();
            try {
                // Written as raw UTF-8 bytes with no length or terminator; the caller owns the
                // stream and must flush and close it.
                out.write(playlist.toJson().put("timestamp", timestamp).toString()
                        .getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == SaveState.CANCELLED;
        }
    }
}
