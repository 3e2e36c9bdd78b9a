/*
 * Deletes a batch of paths on the AsyncTask background thread and reports one combined result on
 * the main thread.
 */
package com.GalviTia.Eric;

import android.os.AsyncTask;

import java.io.File;

/** Deletes the given files off the main thread and tells the callback whether all were deleted. */
public class FileDeleter extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onResult(boolean wereDeleted);
    }

    private final DeleteCallback callback;

    public FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean deleted = true;
        // &= does not short-circuit, so every path is tried even after a failure; a missing file
        // counts as a failure.
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean deleted) {
        callback.onResult(deleted);
    }
}
