/*
 * A plain mutable record whose defaults are an empty path, READY, unpinned and zero progress;
 * empty() returns exactly those defaults.
 */
package com.alsalin.dma;

/**
 * One cached URI: where its file is, its state, whether it is pinned, and its download progress.
 */
public class CacheItem {

    public enum State { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String path = "";
    public State state = State.READY;
    public boolean pinned;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
