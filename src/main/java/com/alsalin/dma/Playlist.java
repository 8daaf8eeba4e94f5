/*
 * Holds a playlist's settings and tracks, plus the two helpers that produce one. PlaylistLoader
 * converts between a Playlist and a JSON object kept in a private file and stamped with the save
 * time. PlaylistExpander builds a new Playlist from parallel arrays and copies the settings onto
 * it in build. Both helpers keep a volatile state that another thread can set to cancelled while
 * they work.
 */
package com.alsalin.dma;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in a private file, with
 * the time it was saved; PlaylistExpander builds its tracks from four parallel string arrays.
 */
public class Playlist {

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public String id = "";
    public String title = "";
    public int currentIndex;
    public int repeatMode;
    public boolean shuffleEnabled;
    public long lastPosition;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so an empty playlist is started only by PlaylistExpander.
     */
    private Playlist() {
    }

    /** The playlist that the loader read. */
    public Playlist(PlaylistLoader loader, Context context) {
        final JSONObject json = loader.json;
        id = json.optString("id");
        title = json.optString("title");
        currentIndex = json.optInt("currentIndex");
        repeatMode = json.optInt("repeatMode");
        shuffleEnabled = json.optBoolean("shuffleEnabled");
        lastPosition = json.optLong("lastPosition");
        final JSONArray array = json.optJSONArray("tracks");
        // A missing tracks array leaves tracks empty, because the null check is part of the loop
        // condition.
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
    }

    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, LOADED, SAVED, FAILED, CANCELLED }

        /**
         * Volatile because PlaylistManager sets CANCELLED from the main thread while load runs on
         * its worker thread.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Null for a loader made with the no-argument constructor until load parses a file.
         */
        private JSONObject json;

        public PlaylistLoader() {
        }

        /** A loader that saves the given playlist. */
        public PlaylistLoader(Playlist playlist) {
            try {
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks)
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                // The timestamp key is not set here; save adds it later.
                json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
                        .put("currentIndex", playlist.currentIndex).put("repeatMode", playlist.repeatMode)
                        .put("shuffleEnabled", playlist.shuffleEnabled)
                        .put("lastPosition", playlist.lastPosition).put("tracks", tracks);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        /**
         * Reads the private file; FileNotFoundException when there is none. A file that can't be
         * parsed sets FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A FileNotFoundException or other IOException from the read leaves the state at
            // RUNNING; the caller's catch deals with it.
            state = LoaderState.RUNNING;
            final String text = PrivateFiles.read(context, filename);
            try {
                json = new JSONObject(text);
                // A file without a numeric timestamp counts as unparseable and sets FAILED, even
                // when the rest is valid JSON.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                return;
            }
            // A cancel that arrives during the read is kept rather than overwritten with LOADED.
            if (!isCancelled())
                state = LoaderState.LOADED;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Example: a save at 1000000 ms stores timestamp 1000000, and a load at 1060000 ms
            // then computes an age of 60000 ms.
            timestamp = System.currentTimeMillis();
            try {
                json.put("timestamp", timestamp);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            PrivateFiles.write(context, filename, json.toString());
            // Reached only when the write succeeds; on failure the state stays RUNNING.
            state = LoaderState.SAVED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }
    }

    public static class PlaylistExpander {

        public enum ExpanderState { PENDING, RUNNING, EXPANDED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.PENDING;
        /**
         * These settings are copied onto the playlist only in build, so they can be set before or
         * after expand.
         */
        public int currentIndex;
        public int repeatMode;
        public boolean shuffleEnabled;
        public long lastPosition;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /** Adds a track for each index of the four parallel arrays, until cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypeNames) {
            state = ExpanderState.RUNNING;
            // Cancellation is checked before each track, so a cancelled expansion keeps the tracks
            // added so far. The other three arrays must be at least as long as files, or indexing
            // throws.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypeNames[i]));
            if (!isCancelled())
                state = ExpanderState.EXPANDED;
            return this;
        }

        /**
         * Returns the same Playlist on every call and copies the settings each time. It does not
         * check the state, so a cancelled expander still builds a partial playlist.
         */
        public Playlist build() {
            playlist.currentIndex = currentIndex;
            playlist.repeatMode = repeatMode;
            playlist.shuffleEnabled = shuffleEnabled;
            playlist.lastPosition = lastPosition;
            return playlist;
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
