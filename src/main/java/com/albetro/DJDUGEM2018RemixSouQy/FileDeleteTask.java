/*
 * doInBackground works through the paths on a worker thread and hands one overall flag to
 * onPostExecute, which runs on the main thread.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and tells the callback, on the main thread, whether
 * all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onFileDeleted(boolean success);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A path that does not exist counts as deleted, and &= evaluates both sides, so every
            // path is tried after a failure; no paths gives true.
            success &= !file.exists() || file.delete();
        }
        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // With a null callback the result is simply dropped.
        if (callback != null) {
            callback.onFileDeleted(success);
        }
    }
}
