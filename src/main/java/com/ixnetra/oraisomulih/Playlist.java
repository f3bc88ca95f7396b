/*
 * Holds the tracks and the play position, with two nested helpers. PlaylistExpander gathers
 * AudioItems from resource arrays and RSS feeds, and build copies them into a new Playlist.
 * PlaylistLoader writes a Playlist's fields and tracks as one JSON object in the app's private
 * files, and later rebuilds it in two steps, load and then createPlaylist. Navigation keeps
 * currentIndex at -1 or a valid index, and shuffle remembers visited indexes in shufflePlayed so
 * each track plays once per round. The loader and the expander keep volatile states, so another
 * thread can watch or cancel their work.
 */
package com.ixnetra.oraisomulih;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * The tracks of one screen, with the current track, repeat and shuffle modes. A playlist is built
 * by a {@link PlaylistExpander} from a screen's track arrays, and stored and read back by a
 * {@link PlaylistLoader}.
 */
public class Playlist {

    /**
     * Saved by name, so renaming a constant makes stored playlists fail in createPlaylist with
     * "Not a playlist".
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * build copies sourceType but save doesn't write it, so a loaded playlist always has MANUAL.
     */
    public enum SourceType { MANUAL }

    /**
     * MANUAL is a user's prev or next; COMPLETED is the end of a track, where ONE_TRACK repeats.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * The track type that names a podcast feed in a screen's track types array. Other types are
     * the names of {@link AudioItem.Source}, in lower case.
     */
    static final String TRACK_TYPE_PODCAST = "podcast";

    public String id;
    public String title;
    public String author;
    public String genre;
    public String description;
    public String language;
    public String artwork;
    public String album;
    /** The assets folder of the playlist's asset tracks. */
    public String folder;
    /** The screen that shows one track of this playlist. */
    public String itemClassName;
    public SourceType sourceType = SourceType.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Neither build nor createPlaylist sets this, so every new or loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor keeps the caller's list rather than copying it. build passes a fresh copy,
     * so the expander's own list stays separate.
     */
    private final List<AudioItem> items;
    /**
     * -1 means there is no current track.
     */
    private int currentIndex = -1;
    /** Tracks played in this shuffle round. */
    private final Set<Integer> shufflePlayed = new HashSet<>();
    private final Random random = new Random();

    Playlist(String id, String title, List<AudioItem> items) {
        this.id = id;
        this.title = title;
        this.items = items;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index, such as 5 in a 3-track list, clears the current track to -1
        // instead of throwing.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never matches, so isCurrentIndex(-1) is false even when there is no current track.
        return currentIndex != -1 && currentIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The index of this very item object, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // References are compared, so an equal but distinct item, such as one from a reloaded
            // copy, gives -1.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first track with this uri, or -1.
     */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Tracks with a null uri are skipped, and a null argument matches no track.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track as the repeat and shuffle modes say: ONE_TRACK stays on the track
     * when it completed, ALL_TRACKS starts over after the last track (or the shuffle round), OFF
     * stops there. Returns false, leaving the index as it was, when there is no next track.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // This is checked before shuffle, so a repeating track is not counted as played. With no
        // current track, ONE_TRACK falls through to a normal advance.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // Marks the track being left. When nothing was playing, -1 is added, and it matches no
            // index.
            shufflePlayed.add(currentIndex);
            List<Integer> left = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                if (!shufflePlayed.contains(i)) {
                    left.add(i);
                }
            }
            // Example: with 3 tracks and 0 and 2 already played, leaving 1 empties left. OFF and
            // ONE_TRACK then return false, and ALL_TRACKS starts a new round.
            if (left.isEmpty()) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                shufflePlayed.clear();
                for (int i = 0; i < items.size(); i++) {
                    // A new round leaves out the track just played so it doesn't play twice in a
                    // row, unless it is the only track.
                    if (i != currentIndex || items.size() == 1) {
                        left.add(i);
                    }
                }
            }
            // The chosen track is added to shufflePlayed only when a later call leaves it.
            currentIndex = left.get(random.nextInt(left.size()));
            return true;
        }
        // From -1 this starts at track 0. From the last of 3 tracks, index 2, ALL_TRACKS wraps to
        // 0 and the other modes return false.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the track before; from the first, to the last only with ALL_TRACKS.
     */
    public boolean previous() {
        // From 0 or from -1, this wraps only with ALL_TRACKS, so with no current track it jumps
        // straight to the last track.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        } else {
            return false;
        }
        return true;
    }

    /**
     * The same playlist: the same screen's list, whatever version of its tracks.
     */
    public boolean isSameAs(Playlist other) {
        // A playlist with a null id is never the same as any playlist, not even itself. isEqualTo
        // still accepts itself through its identity check.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isEqualTo(Playlist other) {
        if (other == this) {
            return true;
        }
        if (!isSameAs(other) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            // Only the ids, the sizes and each pair of tracks count, so repeat, shuffle and the
            // current index are ignored.
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * A screen's playlist is expandable when its track arrays name a podcast feed.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesResId);
        String[] files = resources.getStringArray(filesResId);
        // The loop stops at the shorter array, and a podcast entry with an empty file doesn't
        // count.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TRACK_TYPE_PODCAST.equals(types[i]) && files[i].length() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stores a playlist in a file of the app's storage with the time it was stored, and reads it
     * back. {@code state} is set to CANCELLED from another thread to cancel a load; a file that
     * can be read but holds no playlist leaves the loader FAILED.
     */
    public static class PlaylistLoader {

        /**
         * No method here sets CANCELLED, and load keeps it instead of moving on to FINISHED.
         */
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a cancel written on one thread is seen by the thread running load or
         * save.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded playlist was stored, in milliseconds since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        /**
         * The parsed file that load keeps for createPlaylist. It stays null until a load has
         * parsed a file.
         */
        private JSONObject stored;

        public PlaylistLoader() {
            // A loader made this way can only load, because save needs the playlist passed to the
            // other constructor.
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException.
         */
        public void load(Context context, String filename) throws IOException {
            // Starting sets RUNNING, so a cancel counts only if it is written while the file is
            // being read or parsed.
            state = LoaderState.RUNNING;
            String text;
            // The file is closed before parsing starts. A missing file or a read error sets FAILED
            // and is rethrown.
            try (InputStream in = context.openFileInput(filename)) {
                text = readText(in);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A file without a numeric timestamp counts as no playlist. The items are checked
                // only later, by createPlaylist.
                timestamp = json.getLong("timestamp");
                stored = json;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                return;
            }
            // A cancel that came during the read is kept even though stored and timestamp are
            // already set, so the state, not stored, tells whether the load finished.
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * The playlist that {@link #load} read.
         */
        public Playlist createPlaylist(Context context) throws IOException {
            try {
                // Needs a load that parsed a file first.
                JSONArray array = stored.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    // uri and source are required, and source must name an AudioItem.Source. A
                    // missing title or description becomes the empty string.
                    AudioItem item = new AudioItem(json.getString("uri"), json.optString("title"),
                            json.optString("description"), AudioItem.Source.valueOf(json.getString("source")));
                    // The null fallback turns absent keys back into null fields.
                    item.album = json.optString("album", null);
                    item.artist = json.optString("artist", null);
                    item.date = json.optString("date", null);
                    items.add(item);
                }
                Playlist playlist = new Playlist(stored.optString("id", null), stored.optString("title", null), items);
                playlist.author = stored.optString("author", null);
                playlist.genre = stored.optString("genre", null);
                playlist.description = stored.optString("description", null);
                playlist.language = stored.optString("language", null);
                playlist.artwork = stored.optString("artwork", null);
                playlist.album = stored.optString("album", null);
                playlist.folder = stored.optString("folder", null);
                playlist.itemClassName = stored.optString("itemClassName", null);
                playlist.repeatMode = RepeatMode.valueOf(stored.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(stored.getString("shuffleMode"));
                // The stored index is checked against the loaded tracks, so a value out of range
                // becomes -1.
                playlist.setCurrentIndex(stored.getInt("currentIndex"));
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                // Missing keys, wrong types and unknown enum names, which make valueOf throw
                // IllegalArgumentException, all come out as one IOException.
                throw new IOException("Not a playlist", e);
            }
        }

        /**
         * Writes this loader's playlist, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // save never checks for CANCELLED and always ends FINISHED or FAILED.
            state = LoaderState.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // The time of writing, which load later returns in timestamp.
                json.put("timestamp", System.currentTimeMillis());
                // org.json leaves out a key whose value is null, and createPlaylist's optString
                // with a null fallback reads it back as null.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("genre", playlist.genre);
                json.put("description", playlist.description);
                json.put("language", playlist.language);
                json.put("artwork", playlist.artwork);
                json.put("album", playlist.album);
                json.put("folder", playlist.folder);
                json.put("itemClassName", playlist.itemClassName);
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                // Written as it is, so -1 for no current track comes back through setCurrentIndex
                // unchanged.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Each track is one object, and its source is stored by enum name for valueOf
                    // on load.
                    array.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("album", item.album)
                            .put("artist", item.artist)
                            .put("date", item.date)
                            .put("source", item.source.name()));
                }
                json.put("items", array);
                // MODE_PRIVATE replaces any earlier file of the same name. The state becomes
                // FINISHED only after the stream has closed without error.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // JSONException is wrapped so that callers handle one exception type.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }
    }

    /**
     * Builds a playlist from a screen's four track arrays (files, titles, descriptions, track
     * types). A podcast feed is fetched over HTTP and each of its items with an enclosure becomes
     * an episode; other tracks are added as they are. {@link #cancel()} stops at the next track
     * or feed item; a feed that can't be fetched or read makes {@link #build()} return null.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String author;
        public String genre;
        public String description;
        public String language;
        public String artwork;
        public String album;
        /** The assets folder of the asset tracks. */
        public String storagePath;
        public String itemClassName;
        public SourceType sourceType = SourceType.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final String id;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that cancel() from another thread is seen by the loops in addTracks and
         * addEpisodes.
         */
        private volatile State state = State.PENDING;
        /**
         * Set when any feed fails and never cleared. The other tracks are still gathered, but
         * build returns null.
         */
        private boolean failed;

        /**
         * An expander for a screen's own playlist, named after the screen.
         */
        public PlaylistExpander(Context context) {
            // The class name serves as the id, so each screen class has one playlist identity. A
            // context that isn't an Activity gets a null title.
            this(context.getClass().getName(),
                    context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public PlaylistExpander loadResources(Context context, int filesResId, int titlesResId,
                                              int descriptionsResId, int trackTypesResId) {
            Resources resources = context.getResources();
            // All four arrays are read at once. titles, descriptions and types may be shorter than
            // files.
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING becomes RUNNING, so a cancel before the call skips every track and the
            // state stays CANCELLED. A second call on a FINISHED expander adds its tracks too, and
            // the state stays FINISHED.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // A missing type becomes the empty string, and valueOf rejects that with
                // IllegalArgumentException, so every file other than a feed needs a type.
                String type = i < trackTypes.length ? trackTypes[i] : "";
                if (TRACK_TYPE_PODCAST.equals(type)) {
                    // A feed expands in place, so its episodes sit between the tracks listed
                    // before and after it.
                    try {
                        addEpisodes(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                        failed = true;
                    }
                } else {
                    // Example: the type "remote" becomes AudioItem.Source.REMOTE.
                    items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "",
                            AudioItem.Source.valueOf(type.toUpperCase(java.util.Locale.US))));
                }
            }
            // A cancel during the loop keeps CANCELLED, so only a run that was never cancelled
            // reaches FINISHED.
            if (state == State.RUNNING) {
                state = State.FINISHED;
            }
            return this;
        }

        /**
         * Adds the items of an RSS 2.0 feed that have an enclosure.
         */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Connecting and reading each give up after 15 seconds. That surfaces as an
            // IOException and marks the expander failed.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                // Any status other than 200, such as 204 or a redirect that isn't followed, fails
                // the feed.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                try (InputStream in = connection.getInputStream()) {
                    // A null encoding lets the parser take the encoding from the XML declaration.
                    parser.setInput(in, null);
                    AudioItem episode = null;
                    String enclosure = null;
                    // A cancel stops partway through a feed. The episodes already added stay, and
                    // build still returns them unless some feed failed.
                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                         event = parser.next()) {
                        // getName is null for text events, which match none of the branches.
                        String name = parser.getName();
                        if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                            // Tags outside an item, such as the channel's own title, are ignored
                            // because episode is null there.
                            episode = new AudioItem(null, "", "", AudioItem.Source.REMOTE);
                            enclosure = null;
                        } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                            // An item without an enclosure url is dropped. When an item has
                            // several enclosures, the last one wins.
                            if (episode != null && enclosure != null) {
                                episode.uri = enclosure;
                                items.add(episode);
                            }
                            episode = null;
                        } else if (event == XmlPullParser.START_TAG && episode != null) {
                            if ("enclosure".equals(name)) {
                                enclosure = parser.getAttributeValue(null, "url");
                            } else if ("title".equals(name)) {
                                // nextText moves the parser to the matching end tag, so the loop's
                                // next() carries on after it.
                                episode.title = parser.nextText().trim();
                            } else if ("description".equals(name)) {
                                episode.description = parser.nextText().trim();
                            } else if ("pubDate".equals(name)) {
                                episode.date = parser.nextText().trim();
                            } else if ("author".equals(name)) {
                                episode.artist = parser.nextText().trim();
                            }
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * The playlist, or null when a feed could not be fetched or read.
         */
        public Playlist build() {
            // A single failed feed discards the whole playlist, not only that feed's episodes.
            if (failed) {
                return null;
            }
            // The list is copied, so later addTracks calls don't change a playlist that was
            // already built.
            Playlist playlist = new Playlist(id, title, new ArrayList<>(items));
            playlist.author = author;
            playlist.genre = genre;
            playlist.description = description;
            playlist.language = language;
            playlist.artwork = artwork;
            playlist.album = album;
            playlist.folder = storagePath;
            playlist.itemClassName = itemClassName;
            playlist.sourceType = sourceType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The built playlist has no current track, so its index is -1.
            return playlist;
        }
    }

    private static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // The whole stream is read before decoding, so a UTF-8 character split across two reads
        // stays whole.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
