/*
 * Deletes the file at one path on a background thread and passes the result to a callback on the
 * main thread.
 */
package com.cyrezo.mp3;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports whether it is gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onComplete(boolean status);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(final FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        // Only the first path is used; any further ones are ignored.
        final File file = new File(paths[0]);
        // A failed delete still counts as success when the file is already gone, so deleting a
        // missing file reports true.
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute(final Boolean deleted) {
        callback.onComplete(deleted);
    }
}
