/*
 * Marks one URI as a pinned, DOWNLOADED file and saves the change on a foreground worker thread.
 * It prefers the map already registered with AudioCacheService, so the live cache sees the update.
 * Otherwise it reads the file into a temporary map, or starts an empty one when the file is
 * missing, and writes that back.
 */
package com.alsalin.dma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY at PATH) in the cache file AUDIO_CACHE_FILENAME, which need not
 * be the current one: through its registered map when there is one, else through the file. Then
 * broadcasts SAVED with the extras it was started with, or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with any other action are dropped without a broadcast.
        if (intent == null || !"com.alsalin.dma.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        final String filename = intent.getStringExtra("com.alsalin.dma.extra.AUDIO_CACHE_FILENAME");
        final String uri = intent.getStringExtra("com.alsalin.dma.extra.KEY");
        boolean saved = false;
        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                try {
                    cacheMap = AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCapacity());
                } catch (FileNotFoundException e) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
                }
            }
            // The path is set before the pin and the state, so a status listener fired by setState
            // finds the item complete.
            cacheMap.setPath(uri, intent.getStringExtra("com.alsalin.dma.extra.PATH"));
            cacheMap.setPinned(uri, true);
            cacheMap.setState(uri, CacheItem.State.DOWNLOADED);
            cacheMap.write(this, filename);
            saved = true;
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        final Intent broadcastIntent = new Intent("com.alsalin.dma.AudioCacheUpdater.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All the start extras, KEY and PATH included, are copied, so receivers can tell which
        // download the broadcast is about.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
