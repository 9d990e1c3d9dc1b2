/*
 * Holds the tracks of one playlist and decides, through playOrder, next() and previous(), which
 * track follows the current one. The shuffled order is drawn lazily and kept until shuffle() is
 * called again. Builder makes a playlist from resource arrays and a "folder/id" path, and Loader
 * saves and restores one as JSON in the app's files. Expander replaces M3U playlist entries with
 * the tracks they list. All three read input as UTF-8 through readText.
 */
package com.velrovan.nikitalagurohani;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order (shuffled or not) and the repeat
 * mode that decides what follows the last track. Asset tracks are files under the assets folder
 * named by {@link #folder}.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: a user's request, or the end of the playing track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String version;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    // the shuffled play order: indexes into items
    private final List<Integer> shuffleOrder = new ArrayList<>();
    // false until an order is drawn: a list restored in SHUFFLE mode draws one on first use
    private boolean shuffled;
    /**
     * -1 means no current track. From -1, next() starts at the first track in play order, since
     * indexOf(-1) is -1 and the position becomes 0.
     */
    private int currentIndex = -1;

    /**
     * Keeps the given list itself, not a copy. shuffleOrder starts as the sequential order
     * 0..size-1 for the size at construction.
     */
    Playlist(List<AudioItem> items) {
        this.items = items;
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
    }

    /** Nothing is shared between playlists, so there is nothing to prepare before a sync. */
    public static void prepareSync() {
    }

    /** True when one of the entries is itself a playlist that lists more tracks. */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        // Returns at the first PLAYLIST type; an empty array gives false.
        for (String type : context.getResources().getStringArray(typesArrayId)) {
            if (AudioItem.Type.fromString(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Not range-checked; an index out of range makes getCurrentItem() return null.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    /** The current track, or null when none is selected. */
    public AudioItem getCurrentItem() {
        // The range check makes a stale index or -1 give null rather than an exception.
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares with isSameAs, so a different but equivalent AudioItem is found. Returns
            // the first match, or -1.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing and gives -1.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same id and the same tracks in the same listed order. */
    public boolean isSameAs(Playlist other) {
        // Two null ids count as equal. Sizes are compared first so the loop can index both lists
        // safely.
        if (other == null || (id == null ? other.id != null : !id.equals(other.id)) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean isIdentical(Object other) {
        return this == other;
    }

    /** The same object, or the same tracks played in the same order. */
    public boolean sharesOrderWith(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null || !isSameAs(other)) {
            return false;
        }
        // Play orders are compared as lists of indexes, so two shuffled lists match only if they
        // drew the same order. Calling playOrder can also draw an order for a list that had none.
        return playOrder().equals(other.playOrder());
    }

    /** Draws a new shuffled order that starts with the current track. */
    public void shuffle() {
        // Marks the order as drawn, so playOrder doesn't draw another until shuffle() is called
        // again.
        shuffled = true;
        Collections.shuffle(shuffleOrder);
        if (isValidIndex(currentIndex)) {
            // Removes by value through Integer.valueOf, not by position, then puts the current
            // track first. For example, current 2 with the order [3,2,0,1] becomes [2,3,0,1].
            shuffleOrder.remove(Integer.valueOf(currentIndex));
            shuffleOrder.add(0, currentIndex);
        }
    }

    /**
     * Moves to the next track in play order and returns false when there is none: at the end of
     * the order after a track ended with repeat OFF, or in an empty list. A track that ended with
     * repeat ONE_TRACK is played again; otherwise the order wraps round.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Replays by leaving currentIndex unchanged; a MANUAL next still moves on under ONE_TRACK.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> order = playOrder();
        // The position of the next track in play order. With the order [2,0,1] and current 0,
        // indexOf gives 1, the position is 2, and the next track is index 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position == order.size()) {
            // Only an ended track with repeat OFF stops at the end; ALL_TRACKS and any MANUAL
            // request wrap to position 0.
            if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping round to the last. */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> order = playOrder();
        // With current -1, indexOf gives -1 and the position -2, which wraps to the last track;
        // position -1 wraps the same way.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
    }

    private List<Integer> playOrder() {
        // In SHUFFLE mode this returns the kept list itself, drawing it first if it was never
        // drawn. Otherwise it builds a fresh sequential list 0..size-1 on each call.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (!shuffled) {
                shuffle();
            }
            return shuffleOrder;
        }
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    private static List<AudioItem> itemsFromArrays(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> items = new ArrayList<>();
        // The four arrays are read in parallel by index, so titles, descriptions and types must be
        // at least as long as files.
        for (int i = 0; i < files.length; i++) {
            items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.fromString(types[i])));
        }
        return items;
    }

    /**
     * Builds a playlist from a path "folder/id" and, optionally, the track arrays of a screen.
     */
    public static class Builder {
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The screen that builds the playlist; set by the screens, not kept in the playlist. */
        public String activityClassName;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        /**
         * Replaces any items set before; the four ids name string arrays that are read in
         * parallel.
         */
        public Builder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources res = context.getResources();
            items = itemsFromArrays(res.getStringArray(filesId), res.getStringArray(titlesId),
                    res.getStringArray(descriptionsId), res.getStringArray(typesId));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(items);
            // Splits path at its last slash: "audio/main" gives folder "audio" and id "main". A
            // path without a slash gives an empty folder and the whole path as the id. path must
            // be set before build().
            int slash = path.lastIndexOf('/');
            playlist.folder = slash < 0 ? "" : path.substring(0, slash);
            playlist.id = path.substring(slash + 1);
            // Copies the modes; the new playlist has no current track and has not drawn a shuffled
            // order.
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files. open() dates the file; readPlaylist()
     * parses it; the Loader(Playlist) form writes one.
     */
    public static class Loader {

        public enum State { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so another thread can set CANCELLED while readPlaylist runs and have the loop
         * see it.
         */
        public volatile State state = State.IDLE;
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by open(), so readPlaylist needs open() to have been called first.
         */
        private File file;

        public Loader() {
            this(null);
        }

        public Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Finds the file and takes its last-modified time. */
        public void open(Context context, String name) throws IOException {
            // LOADING is set before the file check, so a missing file ends in FAILED, not LOADING.
            state = State.LOADING;
            file = new File(context.getFilesDir(), name);
            if (!file.isFile()) {
                state = State.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            // The last-modified time in milliseconds, or 0 when it can't be read.
            timestamp = file.lastModified();
        }

        /** Parses the opened file; null when cancelled meanwhile. */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                JSONObject json = new JSONObject(readText(new FileInputStream(file)));
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                // Stops early once state becomes CANCELLED, which is checked before each item.
                for (int i = 0; i < array.length() && state != State.CANCELLED; i++) {
                    JSONObject o = array.getJSONObject(i);
                    // uri is required: a missing uri throws JSONException and ends in FAILED,
                    // while the other text fields default to null.
                    AudioItem item = new AudioItem(o.getString("uri"), o.optString("title", null),
                            o.optString("description", null), AudioItem.Type.fromString(o.optString("type")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                if (state == State.CANCELLED) {
                    return null;
                }
                Playlist result = new Playlist(items);
                result.id = json.optString("id", null);
                result.title = json.optString("title", null);
                result.description = json.optString("description", null);
                result.author = json.optString("author", null);
                result.category = json.optString("category", null);
                result.version = json.optString("version", null);
                result.folder = json.optString("folder", null);
                // A missing mode key throws JSONException, and an unknown mode name throws
                // IllegalArgumentException; both are caught below.
                result.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                result.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                state = State.DONE;
                return result;
            } catch (JSONException | IllegalArgumentException e) {
                // Both kinds of parse failure become an IOException carrying the file name, and
                // state is set to FAILED before rethrowing.
                state = State.FAILED;
                throw new IOException("Broken playlist file " + file.getName(), e);
            }
        }

        /** Writes the playlist given to the constructor to the named file. */
        public void write(Context context, String name) throws IOException {
            // Needs a playlist from the Loader(Playlist) constructor.
            state = State.SAVING;
            try {
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // JSONObject.put with a null value leaves the key out, so reading falls back
                    // to optString's null default.
                    array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("description", playlist.description).put("author", playlist.author)
                        .put("category", playlist.category).put("version", playlist.version)
                        .put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("items", array);
                // Overwrites any existing file; try-with-resources closes the writer even when
                // writing fails.
                try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(context.getFilesDir(), name)), "UTF-8")) {
                    writer.write(json.toString());
                }
                state = State.DONE;
            } catch (JSONException e) {
                // JSON errors are wrapped in IOException so callers handle a single exception
                // type; both catch paths leave FAILED.
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist from a screen's track arrays, replacing each entry of type PLAYLIST by the
     * tracks its M3U file lists (one address a line, # lines skipped). The M3U file is read from
     * the assets folder for an asset entry and over HTTP for a remote one.
     */
    public static class Expander {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        public String description;
        public String author;
        public String category;
        public String version;
        public String folder;
        private final String id;
        private final String title;
        /**
         * Volatile, so a cancel() from another thread is seen by the loops in expand().
         */
        private volatile State state = State.PENDING;
        /**
         * Empty until setTracks is called, so expand() without tracks gives an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public Expander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public Expander setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** The expanded playlist, or null when cancelled or when a listed playlist can't be read. */
        public Playlist expand() {
            // A cancel before the start makes expand() return null without doing any work.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            List<AudioItem> items = new ArrayList<>();
            try {
                for (AudioItem entry : itemsFromArrays(files, titles, descriptions, types)) {
                    // Entries that are not PLAYLIST are kept unchanged, in their original place.
                    if (entry.type != AudioItem.Type.PLAYLIST) {
                        items.add(entry);
                        continue;
                    }
                    for (String line : readTrackList(entry).split("\r?\n")) {
                        line = line.trim();
                        // Checked for each line, so a cancel stops the work even in the middle of
                        // a long list.
                        if (state == State.CANCELLED) {
                            return null;
                        }
                        if (line.isEmpty() || line.startsWith("#")) {
                            continue;
                        }
                        // a remote list's relative lines name files beside it
                        String uri = entry.isRemote() ? new URL(new URL(entry.uri), line).toString() : line;
                        // The title is the part after the last slash, so "dir/song.mp3" gives
                        // "song.mp3"; each track takes the description of its playlist entry.
                        items.add(new AudioItem(uri, uri.substring(uri.lastIndexOf('/') + 1), entry.description, AudioItem.Type.FILE));
                    }
                }
            } catch (IOException e) {
                // Any unreadable list fails the whole expansion with null; state becomes DONE
                // unless a cancel has already been recorded.
                e.printStackTrace();
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
                return null;
            }
            // A cancel that arrived while the last list was being read still discards the result.
            if (state == State.CANCELLED) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.version = version;
            playlist.folder = folder;
            state = State.DONE;
            return playlist;
        }

        private String readTrackList(AudioItem entry) throws IOException {
            if (entry.isRemote()) {
                // The connection is disconnected after reading, whether or not the read succeeds.
                HttpURLConnection connection = (HttpURLConnection) new URL(entry.uri).openConnection();
                try {
                    return readText(connection.getInputStream());
                } finally {
                    connection.disconnect();
                }
            }
            // Asset lists resolve against folder, so entry "list.m3u" with folder "audio" opens
            // "audio/list.m3u"; with no folder, the entry is opened as given.
            String name = folder == null || folder.isEmpty() ? entry.uri : folder + "/" + entry.uri;
            return readText(AndromoApplication.getAppContext().getAssets().open(name));
        }

        public void cancel() {
            // Only marks the state; expand() notices it at its next check.
            state = State.CANCELLED;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Decodes the whole stream as UTF-8 and closes it. read returns -1 at the end, which ends the
     * loop.
     */
    private static String readText(InputStream in) throws IOException {
        StringBuilder text = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            char[] buffer = new char[4096];
            for (int n; (n = reader.read(buffer)) > 0; ) {
                text.append(buffer, 0, n);
            }
        }
        return text.toString();
    }
}
