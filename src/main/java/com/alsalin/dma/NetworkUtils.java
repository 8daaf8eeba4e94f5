/*
 * Reports whether the active network is connected, using the context kept by DmaApplication. A
 * missing connectivity service or no active network counts as not connected.
 */
package com.alsalin.dma;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetworkUtils {

    private NetworkUtils() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        final ConnectivityManager cm = (ConnectivityManager) DmaApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo info = (cm != null) ? cm.getActiveNetworkInfo() : null;
        return (info != null && info.isConnected());
    }
}
