/*
 * Downloads one URL per intent on the IntentService worker thread, so requests run one after
 * another. A DOWNLOADING broadcast goes out first, then throttled PROGRESS broadcasts while bytes
 * are copied to the target path, and finally DOWNLOADED or ERROR. The connection is disconnected
 * in every case.
 */
package com.alsalin.dma;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH, one download at a time on its own thread. Every
 * broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, ERROR) carries the extras it was started with.
 */
public class FileDownloader extends IntentService {

    /**
     * At most about two PROGRESS broadcasts a second, plus the one sent when the byte count
     * reaches the total.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    public FileDownloader() {
        super("FileDownloader");
    }

    private Intent broadcast(Intent startIntent, String name) {
        final Intent intent = new Intent("com.alsalin.dma.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the start intent, so receivers identify the download by the same
        // keys it was started with.
        intent.putExtras(startIntent);
        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;

        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;
        try {
            // A null or malformed FROM_URI throws here, and the catch below reports it as ERROR.
            connection = (HttpURLConnection) new URL(intent.getStringExtra("com.alsalin.dma.extra.FROM_URI")).openConnection();
            final String accept = intent.getStringExtra("com.alsalin.dma.extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);

            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());

            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.alsalin.dma.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared. Example: "text/html;
            // charset=UTF-8" is checked as "text/html".
            if (contentType != null && unacceptable != null && unacceptable.contains(contentType.split(";")[0].trim()))
                throw new IOException("Unacceptable content type " + contentType);

            // This is -1 when the server sends no length. done then never equals total,
            // TOTAL_BYTES carries -1, and PROGRESS depends on timing alone.
            final long total = connection.getContentLength();
            long done = 0;
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(intent.getStringExtra("com.alsalin.dma.extra.TO_PATH"))) {
                final byte[] buffer = new byte[8192];
                int n;
                // Example, with total 20000 and full 8192-byte reads: done goes 8192, 16384,
                // 20000. The first read is sent because lastProgressTime starts at 0, and the last
                // is sent because it matches total.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    done += n;
                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS || done == total) {
                        lastProgressTime = now;
                        broadcastManager.sendBroadcast(broadcast(intent, "PROGRESS")
                                .putExtra("com.alsalin.dma.extra.PROGRESS_BYTES", done)
                                .putExtra("com.alsalin.dma.extra.TOTAL_BYTES", total));
                    }
                }
            }
            broadcastManager.sendBroadcast(broadcast(intent, "DOWNLOADED"));
        } catch (IOException | RuntimeException e) {
            broadcastManager.sendBroadcast(broadcast(intent, "ERROR")
                    .putExtra("com.alsalin.dma.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())));
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }
}
