/*
 * Opens a URL with MediaMetadataRetriever on a background thread, reads its tags through
 * TrackInfo, and hands the result to the callback on the main thread. Implementing TrackInfoTask
 * lets a screen cancel it through AsyncTask.cancel.
 */
package com.ixnetra.oraisomulih;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of a remote media file, executed with its URL, and answers the callback with
 * them (null when the file has none or can't be read). A cancelled loader never answers.
 */
final class RemoteInfoLoader extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
    private final TrackInfoCallback callback;

    RemoteInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used; the empty map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
        } catch (RuntimeException e) {
            e.printStackTrace();
            TrackInfo.release(retriever);
            return null;
        }
        // read releases the retriever whether or not it finds tags.
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
