/*
 * Runs once as an AsyncTask. doInBackground tries every path and folds the outcomes into one flag,
 * and onPostExecute hands that flag to the callback on the main thread.
 */
package com.ixnetra.oraisomulih;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths off the main thread, then reports on the main thread
 * whether all of them are gone.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteCallback {
        void onDeleted(boolean isFileDeleted);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean isDeleted = true;
        for (String path : paths) {
            // The non-short-circuit &= still tries every later file after a failed delete. The
            // result is true only if each delete succeeded, and it is true when no paths are
            // given.
            isDeleted &= new File(path).delete();
        }
        return isDeleted;
    }

    @Override
    protected void onPostExecute(Boolean isDeleted) {
        callback.onDeleted(isDeleted);
    }
}
