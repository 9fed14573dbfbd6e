package com.mivorio.dev640835.app634878;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, in their order, with the current track, the shuffle and repeat modes
 * and a shuffled play order. Built by {@link PlaylistExpander} from the screen's four track arrays
 * and stored by {@link PlaylistLoader} as JSON in the app's files folder.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AutoLoadMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    private static final Random RANDOM = new Random();

    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Last state of the service playing this list. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** Asset sub-folder of the asset tracks ("" = none). */
    public String folder = "";
    /** Playlist id: the storage key "AudioNNNNNN/playlist_…" of the screen. */
    public String id;
    public String title;
    public String description;
    public String category;
    public String author;
    public String image;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /** Shuffled play order: indexes into items. */
    private int[] order = new int[0];
    /** The order was made by shuffle() (or stored so); a list put in SHUFFLE mode without one gets one. */
    private boolean shuffled;
    private int currentIndex = -1;

    Playlist() {
    }

    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.folder = folderOf(id);
        this.items.addAll(tracks);
        this.order = naturalOrder(items.size());
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /** Asset folder of a playlist key "AudioNNNNNN/playlist_…": the part before '/'. */
    static String folderOf(String key) {
        if (key == null) {
            return "";
        }
        int slash = key.indexOf('/');
        return slash > 0 ? key.substring(0, slash) : "";
    }

    private static int[] naturalOrder(int size) {
        int[] natural = new int[size];
        for (int i = 0; i < size; i++) {
            natural[i] = i;
        }
        return natural;
    }

    /**
     * Whether the screen's list comes from its manager (EXPAND): both the track-type and the
     * track-file arrays exist and hold tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        try {
            Resources resources = context.getResources();
            String[] types = resources.getStringArray(typesRes);
            String[] files = resources.getStringArray(filesRes);
            return types != null && types.length > 0 && files != null && files.length > 0;
        } catch (Resources.NotFoundException e) {
            return false;
        }
    }

    /** Comparisons keep no cached state; callers reset before their sync checks. */
    public static void reset() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** -1 = none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Address of the item at index (asset path, remote URL or stream URL); null if none. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 = absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** -1 = absent. */
    public int indexOfUri(String uri) {
        if (uri != null) {
            for (int i = 0; i < items.size(); i++) {
                if (uri.equals(items.get(i).uri)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** Same playlist (same id); other may be null. */
    public boolean isSameAs(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** Other is the same list as this one: same playlist with the same tracks. */
    public boolean matches(Object other) {
        if (other == this) {
            return true;
        }
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist list = (Playlist) other;
        return isSameAs(list) && hasSameTracks(list);
    }

    /** Same tracks in the same play order: no re-shuffle needed. */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        return other != null && hasSameTracks(other) && java.util.Arrays.equals(order, other.order);
    }

    private boolean hasSameTracks(Playlist other) {
        if (other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Makes a new shuffled play order. The current track stays current and comes first in the
     * new order, so the others follow it in random order.
     */
    public void shuffle() {
        int size = items.size();
        int[] shuffled = naturalOrder(size);
        for (int i = size - 1; i > 0; i--) {
            int j = RANDOM.nextInt(i + 1);
            int swap = shuffled[i];
            shuffled[i] = shuffled[j];
            shuffled[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            for (int i = 0; i < size; i++) {
                if (shuffled[i] == currentIndex) {
                    shuffled[i] = shuffled[0];
                    shuffled[0] = currentIndex;
                    break;
                }
            }
        }
        order = shuffled;
        this.shuffled = true;
    }

    /** Play order in force: the shuffled one in SHUFFLE mode, else the list order. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE && !shuffled) {
            shuffle();
        }
        return shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size() ? order : naturalOrder(items.size());
    }

    private int position(int[] playOrder) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track by the repeat rules: ALL_TRACKS wraps to the first, OFF and ONE_TRACK
     * stop at the end (return false, the current track stays). A track that COMPLETED under
     * ONE_TRACK stays current, to play again.
     *
     * @return true if there is a track to play
     */
    public boolean advance(AdvanceReason reason) {
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        return step(1);
    }

    /** Moves to the previous track by the same rules as {@link #advance}. */
    public boolean previous() {
        return step(-1);
    }

    private boolean step(int direction) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        if (!isValidIndex(currentIndex)) {
            currentIndex = playOrder()[direction > 0 ? 0 : size - 1];
            return true;
        }
        int[] playOrder = playOrder();
        int next = position(playOrder) + direction;
        if (next < 0 || next >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = (next + size) % size;
        }
        currentIndex = playOrder[next];
        return true;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("category", category);
        json.put("author", author);
        json.put("image", image);
        json.put("folder", folder);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            JSONObject track = new JSONObject();
            track.put("uri", item.uri);
            track.put("title", item.title);
            track.put("artist", item.artist);
            track.put("album", item.album);
            track.put("year", item.year);
            track.put("description", item.description);
            track.put("type", item.type.name());
            tracks.put(track);
        }
        json.put("tracks", tracks);
        JSONArray shuffled = new JSONArray();
        for (int index : order) {
            shuffled.put(index);
        }
        json.put("order", shuffled);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = json.optString("id", null);
        playlist.title = json.optString("title", null);
        playlist.description = json.optString("description", null);
        playlist.category = json.optString("category", null);
        playlist.author = json.optString("author", null);
        playlist.image = json.optString("image", null);
        playlist.folder = json.optString("folder", folderOf(playlist.id));
        playlist.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
        playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(track.getString("uri"), track.optString("title"),
                    track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type")));
            item.artist = track.optString("artist");
            item.album = track.optString("album");
            item.year = track.optString("year");
            playlist.items.add(item);
        }
        int size = playlist.items.size();
        playlist.order = naturalOrder(size);
        JSONArray shuffled = json.optJSONArray("order");
        if (shuffled != null && shuffled.length() == size) {
            for (int i = 0; i < size; i++) {
                playlist.order[i] = shuffled.getInt(i);
            }
            playlist.shuffled = playlist.shuffleMode == ShuffleMode.SHUFFLE;
        }
        int current = json.optInt("currentIndex", 0);
        playlist.currentIndex = playlist.isValidIndex(current) ? current : (size > 0 ? 0 : -1);
        return playlist;
    }

    /**
     * Two roles. Builder (screens): {@code new PlaylistExpander(context)}, set name and modes,
     * optionally {@link #withResources}, then {@link #build()}. Expander (managers, EXPAND):
     * {@code new PlaylistExpander(id, title)}, copy the opaque fields, {@link #expand}, then
     * {@link #build()}; {@link #cancel()} may be called from another thread.
     */
    public static class PlaylistExpander {

        private enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /** Storage key "AudioNNNNNN/playlist_…"; the part before '/' is the asset folder. */
        public String name;
        public String title;
        public AutoLoadMode autoLoadMode = AutoLoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerClassName;
        public String description;
        public String category;
        public String author;
        public String image;

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        private volatile State state = State.PENDING;

        /** Builder role. */
        public PlaylistExpander(Context context) {
        }

        /** Expander role: id and title of the source playlist. */
        public PlaylistExpander(String id, String title) {
            this.name = id;
            this.title = title;
        }

        /** Adds the tracks of the four parallel resource arrays. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /**
         * Adds one track per entry of files and trackTypes (same length); a missing title falls
         * back to the file, a missing description to "". An unknown track type or a length
         * mismatch fails the expansion ({@link #build()} then returns null).
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == State.CANCELLED || state == State.FAILED) {
                return this;
            }
            state = State.RUNNING;
            if (files == null || trackTypes == null || files.length != trackTypes.length) {
                finish(State.FAILED);
                return this;
            }
            try {
                for (int i = 0; i < files.length; i++) {
                    if (state == State.CANCELLED) {
                        return this;
                    }
                    String file = files[i];
                    String trackTitle = titles != null && i < titles.length ? titles[i] : file;
                    String trackDescription = descriptions != null && i < descriptions.length ? descriptions[i] : "";
                    tracks.add(new AudioItem(file, trackTitle, trackDescription,
                            AudioItem.TrackType.fromString(trackTypes[i])));
                }
                finish(State.DONE);
            } catch (IllegalArgumentException e) {
                finish(State.FAILED);
            }
            return this;
        }

        private void finish(State result) {
            if (state != State.CANCELLED) {
                state = result;
            }
        }

        /** The playlist, or null if the expansion was cancelled or failed. */
        public Playlist build() {
            if (state == State.CANCELLED || state == State.FAILED) {
                return null;
            }
            String playlistTitle = title;
            if (playlistTitle == null && name != null) {
                playlistTitle = name.substring(name.indexOf('/') + 1);
            }
            Playlist playlist = new Playlist(name, playlistTitle, tracks);
            playlist.shuffleMode = shuffleMode != null ? shuffleMode : ShuffleMode.SEQUENTIAL;
            playlist.repeatMode = repeatMode != null ? repeatMode : RepeatMode.OFF;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.image = image;
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files folder, or reads one back with the
     * time it was saved. Setting {@link #state} to CANCELLED from another thread stops a load.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** Time the stored playlist was saved, ms since the epoch. */
        public long timestamp;

        private final Playlist playlist;
        private JSONObject data;

        /** For LOAD. */
        public PlaylistLoader() {
            this.playlist = null;
        }

        /** For SAVE. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; {@link #createPlaylist} then makes the playlist.
         *
         * @throws java.io.FileNotFoundException if there is no such file
         * @throws IOException if it can't be read or holds no playlist
         */
        public void load(Context context, String fileName) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                String text = read(new File(context.getFilesDir(), fileName));
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                json.getJSONObject("playlist");
                data = json;
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("No playlist in " + fileName, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        private void finish(LoaderState result) {
            if (state != LoaderState.CANCELLED) {
                state = result;
            }
        }

        private static String read(File file) throws IOException {
            InputStream in = new FileInputStream(file);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /** The loaded playlist, or null if nothing (valid) was loaded. */
        public Playlist createPlaylist(Context context) {
            if (data == null || state != LoaderState.DONE) {
                return null;
            }
            try {
                return fromJson(data.getJSONObject("playlist"));
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                return null;
            }
        }

        /** Writes the playlist with the current time as its timestamp. */
        public void save(Context context, String fileName) throws IOException {
            if (playlist == null) {
                state = LoaderState.FAILED;
                throw new IOException("No playlist to save");
            }
            state = LoaderState.RUNNING;
            File dir = context.getFilesDir();
            File file = new File(dir, fileName);
            File temp = new File(dir, fileName + ".tmp");
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("playlist", playlist.toJson());
                OutputStream out = new FileOutputStream(temp);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Can't write " + file);
                }
                finish(LoaderState.DONE);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException("Can't store the playlist", e);
            } catch (IOException e) {
                temp.delete();
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
