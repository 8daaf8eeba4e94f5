/*
 * Moves whole strings in and out of app-private files as UTF-8 and keeps no state of its own;
 * callers pass the Context that owns the storage.
 */
package com.alsalin.dma;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes text files in the app's private storage (openFileInput / openFileOutput).
 */
final class PrivateFiles {

    private PrivateFiles() {
    }

    /** Throws FileNotFoundException when there is no such file. */
    static String read(Context context, String filename) throws IOException {
        // try-with-resources closes the stream on every path, including when a read fails partway.
        try (InputStream in = context.openFileInput(filename)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[8192];
            int n;
            // Copies up to 8 KB per pass until read reports end of stream with -1.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            // Bytes are decoded only once all are gathered, so a multi-byte character split across
            // two reads still decodes whole.
            return out.toString("UTF-8");
        }
    }

    static void write(Context context, String filename, String text) throws IOException {
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(text.getBytes("UTF-8"));
        }
    }
}
