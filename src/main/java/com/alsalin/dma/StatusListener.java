/*
 * Callback taking a cache item's URI and its new state.
 */
package com.alsalin.dma;

/**
 * Told of every state change of a cache item.
 */
public interface StatusListener {
    void onStatusChange(String uri, CacheItem.State state);
}
