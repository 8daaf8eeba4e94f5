/*
 * Deletes the file at the path given to execute on a background thread and passes the boolean
 * result to an optional listener back on the main thread.
 */
package com.alsalin.dma;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells the listener on the main thread whether it went.
 */
public class AsyncFileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface Listener {
        void onDeleted(boolean deleted);
    }

    private final Listener listener;

    public AsyncFileDeleter(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used, so execute must be given at least one.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        if (listener != null)
            listener.onDeleted(deleted);
    }
}
