/*
 * Declares what a bound client can do with the cache: pin items, update their progress and state
 * per URI, look up items, paths and names, start downloads and delete items. The lookup and update
 * methods accept a null URI, while the two download methods need a non-null one.
 */
package com.alsalin.dma;

import android.app.PendingIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * What a bound client can do with the audio cache; AudioCacheService implements it.
 */
public interface AudioCache {

    void setItemPinned(@Nullable String uri, boolean pinned);

    void setItemProgress(@Nullable String uri, int progress);

    void setItemProgressState(@Nullable String uri, int progress, @NonNull CacheItem.State state);

    void setItemState(@Nullable String uri, @NonNull CacheItem.State state);

    CacheItem getItem(@Nullable String uri);

    boolean hasItem(@Nullable String uri);

    boolean isCached(@Nullable String uri);

    String getItemPath(@Nullable String uri);

    String getItemName(@Nullable String uri);

    boolean downloadDefault(@NonNull String uri);

    boolean download(@NonNull String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteItem(@Nullable String uri);

    String getCacheDirectory();
}
