/*
 * Stores the application context once, in onCreate. getContext returns null before then, so static
 * helpers that use it must not run earlier.
 */
package com.alsalin.dma;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that take none (NetworkUtils, AudioCacheMap).
 */
public class DmaApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    static Context getContext() {
        return context;
    }
}
