package com.selberia.radioGlam;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A list of audio items with a cursor, the current index, that next and previous move as the
 * shuffle and repeat modes say. A PlaylistExpander builds it from a screen's station arrays; a
 * PlaylistFile saves and loads it as JSON in the app's files.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Whether playback goes on by itself when a track ends. */
    public enum ContinueMode { AUTOMATIC, MANUAL }

    /** Why the cursor moves: a user asked for it, or the current track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    public enum SortMode { NONE }

    private static final Random RANDOM = new Random();

    public String id;
    public String name;
    public String title;
    public String description;
    public String imageUrl;
    public String author;
    public String category;
    public String type;
    public String url;
    public String audioFolder;
    /** The screen a tap on the now-playing notification opens. */
    public String activityClassName;
    public List<AudioItem> items = new ArrayList<AudioItem>();
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public SortMode sortMode = SortMode.NONE;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ContinueMode continueMode = ContinueMode.AUTOMATIC;
    public int startIndex;
    /** The player's state as last copied from the audio service, for drawing the list. */
    public AudioService.State state = AudioService.State.Stopped;

    private int currentIndex = -1;

    Playlist() {
    }

    /** Builds the playlist a PlaylistFile has loaded. */
    public Playlist(PlaylistFile file, Context context) {
        JSONObject json = file.json;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        imageUrl = json.optString("imageUrl", null);
        author = json.optString("author", null);
        category = json.optString("category", null);
        type = json.optString("type", null);
        url = json.optString("url", null);
        audioFolder = json.optString("audioFolder", null);
        activityClassName = json.optString("activityClassName", null);
        shuffleMode = mode(json, "shuffleMode", shuffleMode);
        sortMode = mode(json, "sortMode", sortMode);
        repeatMode = mode(json, "repeatMode", repeatMode);
        continueMode = mode(json, "continueMode", continueMode);
        startIndex = json.optInt("startIndex");
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            AudioItem item = new AudioItem(o.optString("uri", null), o.optString("title", null),
                    o.optString("description", null), AudioItem.Type.valueOf(o.optString("type")));
            item.artist = o.optString("artist", null);
            item.album = o.optString("album", null);
            item.year = o.optString("year", null);
            items.add(item);
        }
    }

    private static <E extends Enum<E>> E mode(JSONObject json, String key, E fallback) {
        return Enum.valueOf(fallback.getDeclaringClass(), json.optString(key, fallback.name()));
    }

    /** The playlist as saved by PlaylistFile; null fields are left out. */
    JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("type", item.type.name()));
        }
        return new JSONObject().put("id", id).put("name", name).put("title", title)
                .put("description", description).put("imageUrl", imageUrl).put("author", author)
                .put("category", category).put("type", type).put("url", url)
                .put("audioFolder", audioFolder).put("activityClassName", activityClassName)
                .put("shuffleMode", shuffleMode.name()).put("sortMode", sortMode.name())
                .put("repeatMode", repeatMode.name()).put("continueMode", continueMode.name())
                .put("startIndex", startIndex).put("items", array);
    }

    /** The class needs no set-up beyond loading; callers call this before comparing playlists. */
    public static void ensureInitialized() {
    }

    /** Whether the screen's station list holds a playlist file (.pls, .m3u) to expand. */
    public static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Radio169349_track_files)) {
            if (needsExpanding(file)) {
                return true;
            }
        }
        return false;
    }

    static boolean needsExpanding(String file) {
        String lower = AudioItem.normalizeUri(file).toLowerCase(Locale.US);
        return lower.endsWith(".pls") || lower.endsWith(".m3u");
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Null when the index is not valid. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** An invalid index leaves no track current. */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Same id: the same playlist, even when loaded or expanded again. */
    public boolean isSame(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * Moves to the next track and returns its index. At a track's end (AUTOMATIC) ONE_TRACK stays
     * on it, and after the last track ALL_TRACKS wraps while OFF stops, returning -1 and leaving
     * the index as it was. A MANUAL move always moves, wrapping at the end. SHUFFLE picks another
     * track at random.
     */
    public int next(AdvanceType advanceType) {
        int size = items.size();
        int index;
        if (size == 0) {
            return -1;
        }
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            index = randomOtherIndex();
        } else if (currentIndex + 1 < size) {
            index = currentIndex + 1;
        } else if (advanceType == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        } else {
            return -1;
        }
        currentIndex = index;
        return index;
    }

    /** Moves to the previous track, wrapping at the start, or to another at random in SHUFFLE. */
    public int previous() {
        int size = items.size();
        if (size == 0) {
            return -1;
        }
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            currentIndex = randomOtherIndex();
        } else {
            currentIndex = currentIndex > 0 ? currentIndex - 1 : size - 1;
        }
        return currentIndex;
    }

    private int randomOtherIndex() {
        if (!isValidIndex(currentIndex)) {
            return RANDOM.nextInt(items.size());
        }
        int index = RANDOM.nextInt(items.size() - 1);
        return index >= currentIndex ? index + 1 : index;
    }

    static String readText(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * A playlist saved as JSON in the app's files, with its save time in "timestamp". The manager
     * may set {@link #state} to CANCELLED from another thread while a load runs.
     */
    public static class PlaylistFile {

        public enum LoadState { PENDING, RUNNING, FAILED, CANCELLED, DONE }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistFile() {
        }

        /** A file to save the given playlist to. */
        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads the named file; a missing file throws FileNotFoundException. Content that is not a
         * saved playlist leaves the state FAILED.
         */
        public void load(Context context, String name) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(name)) {
                String text = readText(in);
                if (!isCancelled()) {
                    json = new JSONObject(text);
                    timestamp = json.getLong("timestamp");
                    state = LoadState.DONE;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /** Writes the playlist to the named file, stamped with the current time. */
        public void save(Context context, String name) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONObject json = playlist.toJson();
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.DONE;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }
    }

    /**
     * Builds a playlist from station arrays (files, titles, descriptions, types). While
     * expanding, each station whose file is a .pls or .m3u playlist is fetched over HTTP and
     * replaced by the streams it lists; a station that cannot be fetched stays as it is.
     * {@link #cancel()} may come from another thread and takes effect between stations.
     */
    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, CANCELLED, DONE }

        private static final int TIMEOUT_MS = 15000;
        private static final Pattern PLS_LINE =
                Pattern.compile("(?i)\\s*(file|title)(\\d+)\\s*=\\s*(.*?)\\s*");

        /** The id of the playlist built. */
        public String path;
        public String name;
        public String description;
        public String imageUrl;
        public String author;
        public String category;
        public String activityClassName;
        public ContinueMode continueMode = ContinueMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public volatile ExpanderState state = ExpanderState.PENDING;

        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /** For a screen's own list; the screen sets path and the modes. */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        /** Adds the stations, fetching the playlist files among them. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (!isCancelled()) {
                state = ExpanderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                add(files[i], titles[i], descriptions[i], types[i], true);
            }
            if (!isCancelled()) {
                state = ExpanderState.DONE;
            }
            return this;
        }

        /** Adds the screen's stations as they stand, fetching nothing. */
        public PlaylistExpander loadFrom(Context context) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(R.array.Radio169349_track_files);
            String[] titles = resources.getStringArray(R.array.Radio169349_track_titles);
            String[] descriptions = resources.getStringArray(R.array.Radio169349_track_descriptions);
            String[] types = resources.getStringArray(R.array.Radio169349_track_types);
            for (int i = 0; i < files.length; i++) {
                add(files[i], titles[i], descriptions[i], types[i], false);
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = path;
            playlist.name = name;
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.category = category;
            playlist.activityClassName = activityClassName;
            playlist.continueMode = continueMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<AudioItem>(items);
            return playlist;
        }

        private void add(String file, String title, String description, String typeName, boolean fetch) {
            AudioItem.Type type = AudioItem.Type.valueOf(typeName.trim().toUpperCase(Locale.US));
            if (fetch && needsExpanding(file)) {
                try {
                    List<String[]> entries = fetch(file);
                    for (String[] entry : entries) {
                        items.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : title, description, type));
                    }
                    if (!entries.isEmpty()) {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            items.add(new AudioItem(file, title, description, type));
        }

        /** The (uri, title or null) entries of the playlist file at uri. */
        private static List<String[]> fetch(String uri) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try (InputStream in = connection.getInputStream()) {
                String text = readText(in);
                return uri.toLowerCase(Locale.US).endsWith(".pls") ? readPls(text) : readM3u(text);
            } finally {
                connection.disconnect();
            }
        }

        /** FileN / TitleN lines, in the order of N. */
        private static List<String[]> readPls(String text) {
            TreeMap<Integer, String[]> entries = new TreeMap<Integer, String[]>();
            for (String line : text.split("\r?\n")) {
                Matcher m = PLS_LINE.matcher(line);
                if (m.matches() && m.group(3).length() > 0) {
                    Integer n = Integer.valueOf(m.group(2));
                    String[] entry = entries.get(n);
                    if (entry == null) {
                        entries.put(n, entry = new String[2]);
                    }
                    entry[m.group(1).equalsIgnoreCase("file") ? 0 : 1] = m.group(3);
                }
            }
            List<String[]> result = new ArrayList<String[]>();
            for (String[] entry : entries.values()) {
                if (entry[0] != null) {
                    result.add(entry);
                }
            }
            return result;
        }

        /** Every line that is not a comment is a uri; an #EXTINF line before it gives its title. */
        private static List<String[]> readM3u(String text) {
            List<String[]> result = new ArrayList<String[]>();
            String title = null;
            for (String line : text.split("\r?\n")) {
                line = line.trim();
                if (line.toUpperCase(Locale.US).startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    title = comma >= 0 && comma + 1 < line.length() ? line.substring(comma + 1).trim() : null;
                } else if (line.length() > 0 && !line.startsWith("#")) {
                    result.add(new String[] {line, title});
                    title = null;
                }
            }
            return result;
        }
    }
}
