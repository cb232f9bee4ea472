package com.ixlerel.dev14664.app737692;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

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
import java.util.Random;

/**
 * An audio screen's tracks, the one that is current, and the order and repeat mode they play in.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum SaveMode { AUTOMATIC }

    /** MANUAL: asked for by the user; AUTOMATIC: the current track ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** The class name of the screen that owns the playlist. */
    public String id;
    public String title;
    /** The folder of the playlist's asset tracks, under the app's assets. */
    public String assetFolder;
    public SaveMode saveMode = SaveMode.AUTOMATIC;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** The track indexes in the order they play. */
    private final List<Integer> order = new ArrayList<>();
    private int currentIndex = -1;
    private final Random random = new Random();

    /** Whether the screen's tracks are built by its PlaylistManager: any of them is remote. */
    public static boolean isExpandable(Context context, int typesArray, int filesArray) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArray);
        int count = Math.min(types.length, res.getStringArray(filesArray).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.Type.fromName(types[i]) != AudioItem.Type.ASSET) {
                return true;
            }
        }
        return false;
    }

    /** Marks in the log where a screen starts to compare its playlist with the service's. */
    public static void prepareSync() {
        Log.d(TAG, "Comparing with the service's playlist");
    }

    void add(AudioItem item) {
        order.add(items.size());
        items.add(item);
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

    /** -1 when no track is current. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The key of track i in the audio cache: its URI. */
    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist, whatever its tracks now: the same owner. */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /** The same playlist with the same tracks in the same places. */
    public boolean isEqualTo(Playlist other) {
        return isSamePlaylist(other) && hasSameTracks(other);
    }

    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** A new random play order, the current track first. */
    public void shuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order, random);
        if (currentIndex != -1) {
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /** The place of track index in play order: the shuffled order under SHUFFLE, else list order. */
    private int positionOf(int index) {
        return playbackOrder == PlaybackOrder.SHUFFLE ? order.indexOf(index) : index;
    }

    private int indexAt(int position) {
        return playbackOrder == PlaybackOrder.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order. A track that ended plays again under ONE_TRACK; past
     * the last track the list starts over under ALL_TRACKS and ends otherwise (false, no track
     * current).
     */
    public boolean next(AdvanceMode mode) {
        if (items.isEmpty()) {
            return false;
        }
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return false;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one it goes to the last under
     * ALL_TRACKS and stays on the first otherwise.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Builds a playlist from an audio screen's track arrays (files, titles, descriptions, types).
     */
    public static class PlaylistExpander {
        public String ownerClassName;
        public String title;
        /** The asset folder of the tracks. */
        public String path;
        public SaveMode saveMode = SaveMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        private final List<AudioItem> tracks = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String ownerClassName, String title) {
            this.ownerClassName = ownerClassName;
            this.title = title;
        }

        /** Adds the tracks of the four arrays at once. */
        public PlaylistExpander addTracks(Context context, int files, int titles, int descriptions, int types) {
            Resources res = context.getResources();
            return expand(res.getStringArray(files), res.getStringArray(titles),
                    res.getStringArray(descriptions), res.getStringArray(types));
        }

        /** Adds a track for each file, until done or cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    tracks.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                            i < descriptions.length ? descriptions[i] : "",
                            AudioItem.Type.fromName(i < types.length ? types[i] : "")));
                }
            } finally {
                running = false;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.title = title;
            playlist.assetFolder = path;
            playlist.saveMode = saveMode;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            for (AudioItem track : tracks) {
                playlist.add(track);
            }
            if (playbackOrder == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return !started && !cancelled;
        }

        public boolean isRunning() {
            return running;
        }
    }

    /**
     * A playlist kept as JSON in a file among the app's files, with the time it was saved.
     */
    public static class PlaylistFile {
        public enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (!begin(LoadState.LOADING)) {
                return;
            }
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                if (state == LoadState.CANCELLED) {
                    return;
                }
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                end();
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** Writes the playlist, stamped with the time now. */
        public void save(Context context, String filename) throws IOException {
            if (!begin(LoadState.SAVING)) {
                return;
            }
            try {
                timestamp = System.currentTimeMillis();
                byte[] data = toJson(playlist, timestamp).toString().getBytes("UTF-8");
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(data);
                }
                end();
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unwritable playlist " + filename, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        private synchronized boolean begin(LoadState work) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = work;
            return true;
        }

        private synchronized void end() {
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        /** The playlist read by load, or null. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name()));
            }
            return new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                    .put("title", playlist.title).put("assetFolder", playlist.assetFolder)
                    .put("saveMode", playlist.saveMode.name()).put("playbackOrder", playlist.playbackOrder.name())
                    .put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
                    .put("tracks", tracks);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = json.optString("id", null);
            playlist.title = json.optString("title", null);
            playlist.assetFolder = json.optString("assetFolder", null);
            playlist.saveMode = SaveMode.valueOf(json.getString("saveMode"));
            playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                playlist.add(new AudioItem(track.getString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.Type.valueOf(track.getString("type"))));
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            if (playlist.playbackOrder == PlaybackOrder.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
