package com.dorrazo.mp3.offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * A list of tracks with its current track, its play order (shuffleOrder) and its repeat mode.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String artwork;
    public String folder;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long timestamp;
    public int trackIndex = -1;
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        name = builder.name;
        title = builder.title;
        description = builder.description;
        author = builder.author;
        genre = builder.genre;
        artwork = builder.artwork;
        folder = builder.folder;
        source = builder.source;
        if (builder.shuffleMode != null) {
            shuffleMode = builder.shuffleMode;
        }
        if (builder.repeatMode != null) {
            repeatMode = builder.repeatMode;
        }
        timestamp = builder.timestamp;
        if (builder.items != null) {
            items = new ArrayList<>(builder.items);
        }
        shuffle();
    }

    /**
     * Rebuilds the playlist that store.load read.
     */
    public Playlist(PlaylistStore store, Context context) {
        JSONObject json = store.data;
        id = json.optString("id", null);
        name = json.optString("name", null);
        title = json.optString("title", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        genre = json.optString("genre", null);
        artwork = json.optString("artwork", null);
        folder = json.optString("folder", null);
        source = json.has("source") ? PlaylistSource.valueOf(json.optString("source")) : null;
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        timestamp = json.optLong("timestamp");
        trackIndex = json.optInt("trackIndex", -1);
        playerState = AudioService.PlayerState.valueOf(json.optString("playerState", playerState.name()));
        JSONArray array = json.optJSONArray("items");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            AudioItem.AudioItemBuilder builder = new AudioItem.AudioItemBuilder();
            builder.uri = item.optString("uri", null);
            builder.title = item.optString("title", null);
            builder.description = item.optString("description", null);
            builder.album = item.optString("album", null);
            builder.artist = item.optString("artist", null);
            builder.year = item.optString("year", null);
            builder.type = item.has("type") ? AudioItem.AudioItemType.valueOf(item.optString("type")) : null;
            items.add(builder.build());
        }
        array = json.optJSONArray("shuffleOrder");
        if (array != null) {
            shuffleOrder = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                shuffleOrder.add(array.optInt(i));
            }
        }
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("title", title).put("description", description)
                .put("author", author).put("genre", genre).put("artwork", artwork).put("folder", folder)
                .put("source", source != null ? source.name() : null).put("shuffleMode", shuffleMode.name())
                .put("repeatMode", repeatMode.name()).put("timestamp", timestamp).put("trackIndex", trackIndex)
                .put("playerState", playerState.name());
        JSONArray array = new JSONArray();
        for (AudioItem item : items) {
            array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                    .put("description", item.description).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year).put("type", item.type != null ? item.type.name() : null));
        }
        json.put("items", array);
        if (shuffleOrder != null) {
            json.put("shuffleOrder", new JSONArray(shuffleOrder));
        }
        return json;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int i) {
        return isValidIndex(i) ? items.get(i) : null;
    }

    public String getItemUri(int i) {
        AudioItem item = getItem(i);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return trackIndex;
    }

    public void setCurrentIndex(int i) {
        trackIndex = i;
    }

    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    public boolean isValidIndex(int i) {
        return i >= 0 && i < items.size();
    }

    public boolean isCurrentIndex(int i) {
        return isValidIndex(i) && i == trackIndex;
    }

    /**
     * The same playlist: equal id. Name, contents and modes may differ (an expanded copy has no name).
     */
    public boolean matches(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    /**
     * Moves to the next track in play order and returns its index. A completed track repeats
     * under ONE_TRACK. After the last track ALL_TRACKS and a manual step wrap to the first, while
     * a completed track under OFF returns -1 and keeps the index.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(trackIndex)) {
            return trackIndex;
        }
        int position = playPosition() + 1;
        if (position >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }
            position = 0;
        }
        trackIndex = playOrder().get(position);
        return trackIndex;
    }

    /**
     * Moves to the previous track in play order, wrapping from the first to the last.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        int position = playPosition() - 1;
        if (position < 0) {
            position = items.size() - 1;
        }
        trackIndex = playOrder().get(position);
        return trackIndex;
    }

    /**
     * Makes a new random play order for SHUFFLE.
     */
    public void shuffle() {
        shuffleOrder = new ArrayList<>(items.size());
        for (int i = 0; i < items.size(); i++) {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder);
    }

    /**
     * The item indices in play order. A shuffle order that no longer fits the items is replaced.
     */
    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SEQUENTIAL) {
            List<Integer> order = new ArrayList<>(items.size());
            for (int i = 0; i < items.size(); i++) {
                order.add(i);
            }
            return order;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder;
    }

    /**
     * The current track's place in play order, or -1 without a current track.
     */
    private int playPosition() {
        return isValidIndex(trackIndex) ? playOrder().indexOf(trackIndex) : -1;
    }

    /**
     * True when the bundled tracks hold a remote or live-stream track. Such a list is built and
     * kept fresh by Audio597522_PlaylistManager, while a list of assets alone is built by the
     * screen at once.
     */
    public static boolean isExpandable(Context context) {
        for (String type : context.getResources().getStringArray(R.array.Audio597522_track_types)) {
            if (AudioItem.AudioItemType.valueOf(type) != AudioItem.AudioItemType.ASSET) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before playlists are compared. A playlist holds no lazily made shared state, so there
     * is nothing to set up.
     */
    public static void ensureInitialized() {
    }

    public static class PlaylistBuilder {
        public enum BuildState { IDLE, IN_PROGRESS, CANCELLED, COMPLETE }

        public volatile BuildState buildState = BuildState.IDLE;
        public String id;
        public String name;
        public String title;
        public String description;
        public String author;
        public String genre;
        public String artwork;
        public String folder;
        public ArrayList<AudioItem> items;
        public PlaylistSource source;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public long timestamp;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one item per track from four parallel arrays of equal length (nothing when the
         * lengths differ). A cancel is seen between items and leaves the build CANCELLED.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            buildState = BuildState.IN_PROGRESS;
            if (items == null) {
                items = new ArrayList<>();
            }
            if (files != null && titles != null && descriptions != null && types != null
                    && files.length == titles.length && files.length == descriptions.length
                    && files.length == types.length) {
                for (int i = 0; i < files.length; i++) {
                    if (isCancelled()) {
                        return this;
                    }
                    AudioItem.AudioItemBuilder itemBuilder = new AudioItem.AudioItemBuilder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    itemBuilder.type = AudioItem.AudioItemType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            buildState = BuildState.COMPLETE;
            return this;
        }

        public void cancel() {
            buildState = BuildState.CANCELLED;
        }

        public boolean isCancelled() {
            return buildState == BuildState.CANCELLED;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }

    /**
     * Saves a playlist as JSON in the app's files folder, together with the time it was saved
     * (createdDate), and loads it back.
     */
    public static class PlaylistStore {
        public enum StoreState { IDLE, RUNNING, CANCELLED, FAILED, COMPLETE }

        public volatile StoreState state = StoreState.IDLE;
        public long createdDate;
        private Playlist playlist;
        private JSONObject data;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing. Content that is not JSON leaves
         * the store FAILED, and a cancel while reading leaves it CANCELLED.
         */
        public void load(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                data = new JSONObject(bytes.toString("UTF-8"));
                createdDate = data.getLong("createdDate");
                state = StoreState.COMPLETE;
            } catch (JSONException e) {
                state = StoreState.FAILED;
            }
        }

        public void save(Context context, String fileName) throws IOException {
            state = StoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                createdDate = System.currentTimeMillis();
                out.write(playlist.toJson().put("createdDate", createdDate).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = StoreState.FAILED;
                throw new IOException(e);
            }
            state = StoreState.COMPLETE;
        }
    }
}
