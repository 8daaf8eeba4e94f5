/*
 * Loads a saved cache map on the IntentService worker thread. The file is parsed with the
 * service's default capacity, and the result is registered under the same filename. The outcome is
 * announced as a local broadcast whose action ends in the result word.
 */
package com.alsalin.dma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new cache map and registers it under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final String filename = intent.getStringExtra("com.alsalin.dma.extra.FILENAME");
        // Stays LOADED only if reading and registering both finish without throwing; a missing
        // file is kept apart from other failures.
        String result = "LOADED";
        try {
            AudioCacheService.registerCacheMap(filename,
                    AudioCacheMap.read(this, filename, AudioCacheService.getDefaultCapacity()));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            e.printStackTrace();
            result = "ERROR";
        }

        final Intent broadcastIntent = new Intent("com.alsalin.dma.AudioCacheLoader.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.alsalin.dma.extra.FILENAME", filename);
        // Passed through unchanged, defaulting to false, so the receiver decides what to do with
        // the loaded map.
        broadcastIntent.putExtra("com.alsalin.dma.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.alsalin.dma.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
