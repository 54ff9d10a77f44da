package com.lanvelin.idalailamp3offline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then reports on the main thread whether it was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onFinished(boolean deleted);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is used; a missing file or failed delete gives false, not an
        // exception.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        // Runs on the main thread; the callback must not be null.
        callback.onFinished(deleted);
    }
}
