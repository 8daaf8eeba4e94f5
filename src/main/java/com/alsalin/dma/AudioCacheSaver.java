/*
 * Saves a registered cache map on a foreground worker thread. It looks up the map by filename in
 * AudioCacheService, writes it with AudioCacheMap.write and reports the result by local broadcast.
 * The static startForeground helper is shared with AudioCacheUpdater, and each service passes its
 * own notification id.
 */
package com.alsalin.dma;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that private file, then broadcasts SAVED, or
 * ERROR when there is no such map or the write fails.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * Differs from AudioCacheUpdater's id 2, so both services can hold a foreground notification
     * at the same time.
     */
    private static final int NOTIFICATION_ID = 1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must call startForeground; the channel is the
     * one AudioCacheService creates.
     */
    static void startForeground(Service service, int id) {
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate, before any intent is handled, so the foreground call happens even
        // when the intent turns out to be null.
        startForeground(this, NOTIFICATION_ID);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String filename = intent.getStringExtra("com.alsalin.dma.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // A filename with no registered map reports ERROR without touching the file, so a map that
        // was never loaded does not overwrite saved data.
        boolean saved = false;
        if (cacheMap != null) {
            try {
                cacheMap.write(this, filename);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        final Intent broadcastIntent = new Intent("com.alsalin.dma.AudioCacheSaver.broadcast." + (saved ? "SAVED" : "ERROR"));
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alsalin.dma.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
