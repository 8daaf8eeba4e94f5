/*
 * Keeps CacheItem records per URI in an access-ordered LinkedHashMap, so iteration runs from least
 * to most recently touched. Every setter goes through obtain, which creates a missing item and
 * then trims; the getters never create items. The map's own monitor guards the items. trim calls
 * the delete listener while holding that lock, while setState calls the status listener outside
 * it.
 */
package com.alsalin.dma;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached items by URI, least recently used first. Past its capacity the least recently used
 * unpinned item is dropped and its file deleted. Saved to and read from a private file as a JSON
 * array of items; AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share that format.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String uri, String path, boolean deleted);
    }

    /** Stands for no cache; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * The true access-order flag makes get and put move an entry to the end. containsKey does not,
     * so hasItem leaves recency alone while getItem and every setter refresh it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Package-private with no setter. setState copies it to a local before the null check, so a
     * change between the check and the call can't lead to a null call.
     */
    StatusListener statusListener;
    DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * A new item goes in last, as the most recently used. trim removes it only if every older item
     * is pinned; in that case the caller gets an item that is no longer in the map.
     */
    private synchronized CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
            trim();
        }
        return item;
    }

    /** Drops least recently used unpinned items, deleting their files, while over capacity. */
    private synchronized void trim() {
        final Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Stops once the size is back at capacity or every entry has been visited; pinned entries
        // are skipped, not removed. Example: with capacity 2 and items A (pinned), B, C in that
        // order, adding D removes only B.
        while (items.size() > capacity && it.hasNext()) {
            final Map.Entry<String, CacheItem> entry = it.next();
            if (entry.getValue().pinned)
                continue;
            it.remove();
            final String path = entry.getValue().path;
            // An empty path means no file was recorded, so no file is touched and the listener is
            // not told.
            if (path.length() > 0 && new File(path).exists()) {
                final boolean deleted = new File(path).delete();
                if (deleteListener != null)
                    deleteListener.onDelete(entry.getKey(), path, deleted);
            }
        }
    }

    public void setPinned(@Nullable String uri, boolean pinned) {
        if (uri != null && uri.length() > 0)
            obtain(uri).pinned = pinned;
    }

    public void setProgress(@Nullable String uri, int progress) {
        if (uri != null && uri.length() > 0)
            obtain(uri).progress = progress;
    }

    /**
     * The status listener fires once, after the progress is stored, so a listener that reads the
     * item sees both values.
     */
    public void setProgress(@Nullable String uri, int progress, @NonNull CacheItem.State state) {
        setProgress(uri, progress);
        setState(uri, state);
    }

    public void setState(@Nullable String uri, @NonNull CacheItem.State state) {
        if (uri == null || uri.length() <= 0)
            return;
        obtain(uri).state = state;
        final StatusListener listener = statusListener;
        if (listener != null)
            listener.onStatusChange(uri, state);
    }

    public void setPath(@Nullable String uri, @NonNull String path) {
        if (uri != null && uri.length() > 0)
            obtain(uri).path = path;
    }

    /**
     * Unknown URIs, null included, get a fresh item that is not added to the map, so changes made
     * to it are lost.
     */
    public synchronized CacheItem getItem(@Nullable String uri) {
        final CacheItem item = items.get(uri);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(@Nullable String uri) {
        return items.containsKey(uri);
    }

    /** Cached means pinned to a file; whether the file is still there is for the caller to see. */
    public boolean isCached(@Nullable String uri) {
        final CacheItem item = getItem(uri);
        return item.pinned && item.path.length() > 0;
    }

    public String getPath(@Nullable String uri) {
        return getItem(uri).path;
    }

    /** The name of the URI's last path segment, for example "a.mp3" for "http://host/x/a.mp3". */
    public String getName(@Nullable String uri) {
        final String name = (uri != null) ? Uri.parse(uri).getLastPathSegment() : null;
        return (name != null) ? name : "";
    }

    public String getDirectory() {
        return new File(DmaApplication.getContext().getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /** A file in getDirectory() named from the URI; the hash keeps equal names of other URIs apart. */
    public String createPath(@NonNull String uri) {
        final String name = Integer.toHexString(uri.hashCode()) + "_" + getName(uri).replaceAll("[^\\w.-]", "_");
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /** Takes in the other map's items; where both hold a URI, the other's item wins. */
    public void merge(@NonNull AudioCacheMap other) {
        final ArrayList<Map.Entry<String, CacheItem>> entries;
        // The other map's entries are copied under its lock and added under this one, so the two
        // monitors are never held together. The CacheItem objects themselves end up shared by both
        // maps.
        synchronized (other) {
            entries = new ArrayList<>(other.items.entrySet());
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries)
                items.put(entry.getKey(), entry.getValue());
            trim();
        }
    }

    /** Writes the items, least recently used first, to the app's private file. */
    public void write(Context context, String filename) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            // Iterating an access-ordered map does not reorder it, so the file lists items least
            // recently used first. read inserts them in that order, which restores the same
            // recency.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    final CacheItem item = entry.getValue();
                    array.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                            .put("state", item.state.name()).put("pinned", item.pinned)
                            .put("progress", item.progress));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        PrivateFiles.write(context, filename, array.toString());
    }

    /** Reads a file written by write(); FileNotFoundException when there is none. */
    public static AudioCacheMap read(Context context, String filename, int capacity) throws IOException, JSONException {
        // The new map has no delete listener, so files that trim removes while reading are deleted
        // without any notice.
        final JSONArray array = new JSONArray(PrivateFiles.read(context, filename));
        final AudioCacheMap map = new AudioCacheMap(capacity, null);
        for (int i = 0; i < array.length(); i++) {
            final JSONObject object = array.getJSONObject(i);
            final CacheItem item = map.obtain(object.getString("uri"));
            item.path = object.optString("path");
            // A missing state defaults to READY; an unknown name makes valueOf throw
            // IllegalArgumentException.
            item.state = CacheItem.State.valueOf(object.optString("state", CacheItem.State.READY.name()));
            item.pinned = object.optBoolean("pinned");
            item.progress = object.optInt("progress");
        }
        return map;
    }
}
