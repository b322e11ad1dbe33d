/*
 * Holds the tracks of one playlist in display order, the current track as a display index, and an
 * optional shuffled play order that maps play positions to display indexes; previous() and
 * advance() walk play positions through positionOf() and indexAt(). PlaylistExpander builds a
 * Playlist from resource string arrays and downloads remote M3U or PLS entries through
 * parseRemotePlaylist(). PlaylistLoader writes and reads a playlist as JSON through toJson() and
 * fromJson(), and load() must run before toPlaylist(). The volatile state fields of the loader and
 * the expander let another thread cancel work running on a worker thread.
 */
package com.cyrezo.mp3;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.cyrezo.mp3.AudioItem.TrackType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks a screen shows and the service plays, with the current track and the play order.
 * Display order is the order of the resource arrays; shuffle changes only the play order.
 */
public class Playlist {

    /**
     * Stored by constant name in the saved JSON, so renaming a constant makes fromJson throw
     * IllegalArgumentException for files saved earlier; toPlaylist reports that as an IOException.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * SHUFFLE only changes the play order once shuffle() has built an order that matches the
     * current track count.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * AUTOMATIC: build() leaves remote playlists out, because the playlist manager expands them
     * on its worker thread.
     */
    public enum LoadMode { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the track ended.
     */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    public String folder;
    public String creator;
    public String info;
    public String annotation;
    public String image;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    /**
     * Not written by toJson, so a playlist read back by fromJson has a null loadMode.
     */
    public LoadMode loadMode;
    /**
     * Not saved to JSON either; a loaded playlist starts as Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Filled only by fromJson and PlaylistExpander.build; indexes into this list are the display
     * indexes used everywhere else.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /** The shuffled play order as display indexes, or null before the first shuffle. */
    private int[] order;
    /**
     * A display index, not a play position. setCurrentIndex stores any value unchecked, and
     * getCurrentItem and isCurrentIndex treat out-of-range values as no track.
     */
    private int currentIndex = -1;
    /**
     * Shared by every playlist and created lazily by init(), which shuffle() calls first.
     */
    private static Random random;

    /**
     * Prepares the random source that shuffle uses.
     */
    public static void init() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * True when an entry of the arrays is a remote playlist, which only the playlist manager
     * expands.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        // Stops at the shorter array, so an entry without a partner in the other array is never
        // examined.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TrackType.of(types[i], files[i]) == TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes give null instead of throwing, so getCurrentItem returns null while
        // currentIndex is -1.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate tracks the lower display index wins.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals treats two nulls as equal, so a null uri finds the first item whose
            // uri is null.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same tracks: same id and the same uris in the same display order.
     */
    public boolean isSameAs(Playlist other) {
        // A null id equals a null id here, and a differing track count fails before any uri is
        // compared.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!TextUtils.equals(getUri(i), other.getUri(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The very same playlist object.
     */
    public boolean matches(Object other) {
        // Identity only: a copy with identical tracks does not match.
        return this == other;
    }

    /**
     * The same tracks in the same play order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (!isSameAs(other)) {
            return false;
        }
        for (int position = 0; position < items.size(); position++) {
            // Compares the display index at each play position, so a sequential playlist and a
            // shuffled one whose order happens to be 0, 1, 2, … count as the same order.
            if (indexAt(position) != other.indexAt(position)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a new play order. The current track leads it, so playing goes on from there.
     */
    public void shuffle() {
        init();
        int count = items.size();
        int[] newOrder = new int[count];
        for (int i = 0; i < count; i++) {
            newOrder[i] = i;
        }
        // Fisher–Yates: each slot from the last down swaps with a random slot at or below it,
        // giving every permutation the same chance.
        for (int i = count - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = newOrder[i];
            newOrder[i] = newOrder[j];
            newOrder[j] = swap;
        }
        // Swaps the current track into slot 0. For example, order [2,0,1] with current 0 finds it
        // at slot 1 and becomes [0,2,1]. With no valid current track the loop does not run and the
        // drawn order stays as it is.
        for (int i = 0; i < count && isValidIndex(currentIndex); i++) {
            if (newOrder[i] == currentIndex) {
                newOrder[i] = newOrder[0];
                newOrder[0] = currentIndex;
            }
        }
        // The order is replaced whole; shuffleMode is left untouched, so the new order is used
        // only under SHUFFLE.
        order = newOrder;
    }

    /**
     * Steps back in play order; before the first track comes the last.
     */
    public void previous() {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // With no current track positionOf gives -1, so position is -2 and the step lands on the
        // last track. From play position 0 in a four-track list the step gives -1, which also
        // wraps to position 3.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? count - 1 : position);
    }

    /**
     * Steps on in play order. A track that ended is played again under ONE_TRACK. After the last
     * track a manual step wraps to the first; an ended track wraps only under ALL_TRACKS, else no
     * track is current.
     */
    public void advance(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            currentIndex = -1;
            return;
        }
        // ONE_TRACK repeats only when a track ended; a manual step still moves on.
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        // With no current track positionOf gives -1, so playing starts at play position 0.
        int position = positionOf(currentIndex) + 1;
        if (position >= count) {
            // For example, three tracks played sequentially with the current one at position 2:
            // position 3 is past the end, so an ended track under OFF leaves no track current,
            // while a manual step goes to position 0.
            if (reason == AdvanceReason.AUTOMATIC && repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    private boolean isShuffled() {
        // An order drawn before the track count changed no longer matches the list, so play falls
        // back to display order.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size();
    }

    private int indexAt(int position) {
        // Callers pass a play position from 0 to size()-1.
        return isShuffled() ? order[position] : position;
    }

    /** The play position of a display index, -1 for none. */
    private int positionOf(int index) {
        if (!isValidIndex(index)) {
            return -1;
        }
        // Linear search of the permutation; when the list is not shuffled, the display index is
        // also the play position.
        for (int position = 0; isShuffled() && position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return index;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, and fromJson reads missing keys back as null,
        // so null fields survive the round trip.
        json.put("id", id).put("name", name).put("folder", folder).put("creator", creator)
                .put("info", info).put("annotation", annotation).put("image", image)
                .put("repeatMode", repeatMode.name()).put("shuffleMode", shuffleMode.name());
        JSONArray tracks = new JSONArray();
        // The current index and the shuffle order are not saved, so a reloaded playlist has no
        // current track and plays in display order until shuffle() runs.
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        return json.put("tracks", tracks);
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.name = json.optString("name", null);
        playlist.folder = json.optString("folder", null);
        playlist.creator = json.optString("creator", null);
        playlist.info = json.optString("info", null);
        playlist.annotation = json.optString("annotation", null);
        playlist.image = json.optString("image", null);
        // valueOf throws IllegalArgumentException for an unknown name; toPlaylist catches that
        // beside JSONException.
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        // getJSONArray throws when "tracks" is missing, so a playlist object without tracks cannot
        // be read.
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            // optString("type") gives an empty string when the key is missing, and TrackType.of
            // then decides from the uri.
            AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                    track.optString("description", null), TrackType.of(track.optString("type"), track.optString("uri")));
            item.artist = track.optString("artist", null);
            item.album = track.optString("album", null);
            item.year = track.optString("year", null);
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * Reads and writes a playlist as JSON in the app's files, with the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Written by the manager's main thread to cancel a load on its worker thread. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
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

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; an empty one fails.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts does not even open the file.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            // Context.openFileInput throws FileNotFoundException when the file is missing.
            InputStream in = context.openFileInput(filename);
            try {
                text = readText(in);
            } finally {
                in.close();
            }
            // A cancel that arrives while reading discards the text, and json stays null.
            if (isCancelled()) {
                return;
            }
            // A blank file fails without an exception, so callers must check hasFailed; json stays
            // null and toPlaylist then throws.
            if (text.trim().isEmpty()) {
                state = LoaderState.FAILED;
                return;
            }
            try {
                json = new JSONObject(text);
                // A missing timestamp is a JSONException, so the file counts as failed.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
        }

        /**
         * The playlist that load read.
         */
        public Playlist toPlaylist(Context context) throws IOException {
            // toPlaylist only works after a successful load.
            if (json == null) {
                throw new IOException("No playlist file read");
            }
            try {
                playlist = fromJson(json.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // A cancel during parsing keeps CANCELLED, although the parsed playlist is still
            // returned.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            // Needs the playlist given to the constructor, since it serialises that object.
            state = LoaderState.RUNNING;
            byte[] bytes;
            try {
                timestamp = System.currentTimeMillis();
                // The file layout is {"timestamp": …, "playlist": {…}}, the same keys that load
                // and toPlaylist read back.
                bytes = new JSONObject().put("timestamp", timestamp).put("playlist", playlist.toJson())
                        .toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier file of that name.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(bytes);
            } finally {
                out.close();
            }
            state = LoaderState.DONE;
        }
    }

    /**
     * Builds a playlist from the four track arrays (files, titles, descriptions, types). A
     * "playlist" entry is downloaded and replaced by its tracks, unless loadMode is AUTOMATIC.
     */
    public static class PlaylistExpander {

        /** The asset folder of the tracks. */
        public String key;
        public String playlistId;
        public String name;
        public String creator;
        public String info;
        public String annotation;
        public String image;
        public LoadMode loadMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Volatile because cancel() runs on another thread than build(); the synchronized blocks
         * make each check-and-set in build atomic with the write in cancel.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        /**
         * Set only while download() waits on a server, so cancel() can disconnect it from the
         * other thread.
         */
        private volatile HttpURLConnection connection;
        /**
         * Empty defaults let build run without addTracks and return an empty playlist.
         */
        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * The arrays are kept as passed; files sets the track count and the other three may be
         * shorter.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            // Read into a local because download() may clear the field between the null check and
            // the disconnect.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        /**
         * Null when cancelled or when a remote playlist can't be had.
         */
        public Playlist build() {
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                // RUNNING is set under the lock, so a cancel that came first always wins.
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.name = name;
            playlist.folder = key;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.image = image;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            for (int i = 0; i < files.length; i++) {
                String title = i < titles.length ? titles[i] : null;
                String description = i < descriptions.length ? descriptions[i] : null;
                // A missing type entry passes null, leaving TrackType.of to decide from the file
                // alone.
                TrackType type = TrackType.of(i < types.length ? types[i] : null, files[i]);
                if (type != TrackType.PLAYLIST) {
                    playlist.items.add(new AudioItem(files[i], title, description, type));
                } else if (loadMode != LoadMode.AUTOMATIC) {
                    try {
                        // The remote tracks take the entry's place, so display order follows the
                        // resource arrays.
                        playlist.items.addAll(parseRemotePlaylist(files[i], download(files[i]), description));
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A disconnect caused by cancel() also lands here; the check keeps
                        // CANCELLED instead of reporting a failure.
                        if (!isCancelled()) {
                            state = PlaylistLoader.LoaderState.FAILED;
                        }
                        return null;
                    }
                }
                // Checked after every entry, so a cancel during a long list stops before the next
                // download.
                if (isCancelled()) {
                    return null;
                }
            }
            synchronized (this) {
                if (isCancelled()) {
                    return null;
                }
                state = PlaylistLoader.LoaderState.DONE;
            }
            // Shuffles after DONE; no track is current yet, so no track is moved to the front.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Fetches a remote playlist; cancel() drops the connection, so a cancel ends a wait.
         */
        private String download(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Each download may wait up to 15 seconds to connect and 15 seconds for each read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Published before the cancel check, so a cancel either finds this connection to
            // disconnect or is seen by the check below.
            this.connection = connection;
            try {
                if (isCancelled()) {
                    throw new IOException("Cancelled");
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
                }
                InputStream in = connection.getInputStream();
                try {
                    return readText(in);
                } finally {
                    in.close();
                }
            } finally {
                // Cleared before disconnecting, so a later cancel() cannot disconnect a finished
                // connection.
                this.connection = null;
                connection.disconnect();
            }
        }
    }

    /**
     * The tracks of an M3U or PLS playlist; relative addresses are taken from baseUrl. A length of
     * -1 marks a live stream, anything else a file. Each track gets the entry's description.
     */
    static List<AudioItem> parseRemotePlaylist(String baseUrl, String text, String description) throws IOException {
        List<AudioItem> tracks = new ArrayList<>();
        // Splits on both LF and CRLF line endings.
        String[] lines = text.split("\r?\n");
        // PLS is recognised by its header, ignoring case and leading blank space; any other text
        // is read as M3U.
        boolean pls = text.trim().toLowerCase().startsWith("[playlist]");
        List<String[]> entries = new ArrayList<>();
        String title = null;
        String length = null;
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (pls) {
                int equals = line.indexOf('=');
                // A line without '=' or starting with '=' gets an empty name and number 0, so it
                // is ignored.
                String name = equals > 0 ? line.substring(0, equals).toLowerCase() : "";
                String value = equals > 0 ? line.substring(equals + 1).trim() : "";
                int number;
                try {
                    // The digits of the key give the entry number: "File2" gives 2 and field
                    // "file". A run of digits too long for an int gives 0.
                    number = name.replaceAll("\\D", "").isEmpty() ? 0 : Integer.parseInt(name.replaceAll("\\D", ""));
                } catch (NumberFormatException e) {
                    number = 0;
                }
                String field = name.replaceAll("\\d", "");
                // Keys without digits, such as "NumberOfEntries", are ignored, and numbers above
                // the line count are refused so a bad key cannot grow the list without bound.
                if (number > 0 && number <= lines.length && (field.equals("file") || field.equals("title") || field.equals("length"))) {
                    while (entries.size() < number) {
                        entries.add(new String[3]);
                    }
                    // Column 0 holds the file, 1 the title and 2 the length. For example, File2=x
                    // after File1 grows entries to two rows and fills row 1, column 0.
                    entries.get(number - 1)[field.equals("file") ? 0 : field.equals("title") ? 1 : 2] = value;
                }
            } else if (line.toUpperCase().startsWith("#EXTINF:")) {
                int comma = line.indexOf(',');
                // Skips the 8 characters of "#EXTINF:". "#EXTINF:-1,Radio" gives length "-1" and
                // title "Radio"; without a comma the whole rest is the length and the title is
                // null.
                length = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                title = comma > 0 ? line.substring(comma + 1).trim() : null;
            } else if (line.length() > 0 && !line.startsWith("#")) {
                // A uri line takes the pending #EXTINF values and clears them, so they never carry
                // over to the next uri.
                entries.add(new String[]{line, title, length});
                title = null;
                length = null;
            }
        }
        for (String[] entry : entries) {
            // Gaps in PLS numbering leave rows without a file; they are skipped.
            if (TextUtils.isEmpty(entry[0])) {
                continue;
            }
            // A malformed base or entry throws MalformedURLException, an IOException, which build
            // treats as a failed download.
            String uri = new URL(new URL(baseUrl), entry[0]).toString();
            // Only the exact length "-1" makes a stream; a missing or other length makes a plain
            // URL track.
            TrackType type = "-1".equals(entry[2]) ? TrackType.STREAM : TrackType.URL;
            tracks.add(new AudioItem(uri, entry[1], description, type));
        }
        return tracks;
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Reads until end of stream and decodes UTF-8 once at the end, so a character split across
        // two chunks still decodes; the stream is left open for the caller to close.
        for (int count = in.read(chunk); count != -1; count = in.read(chunk)) {
            buffer.write(chunk, 0, count);
        }
        return buffer.toString("UTF-8");
    }
}
