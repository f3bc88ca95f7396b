/*
 * Reads an asset's media tags off the main thread. doInBackground points a MediaMetadataRetriever
 * at the descriptor's byte range and always closes the descriptor. It then hands the retriever to
 * TrackInfo.read, and onPostExecute delivers the result on the main thread.
 */
package com.ixnetra.oraisomulih;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of an asset, executed with its opened descriptor (closed when read), and
 * answers the callback with them (null when the asset has none or can't be read). A cancelled
 * loader never answers.
 */
final class AssetInfoLoader extends AsyncTask<AssetFileDescriptor, Void, TrackInfo>
        implements TrackInfoTask {
    private final TrackInfoCallback callback;

    AssetInfoLoader(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        // Only the first descriptor is used.
        AssetFileDescriptor afd = assets[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length select the asset's slice of the packaged file, since an asset
            // descriptor does not stand for a whole file of its own.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (RuntimeException e) {
            e.printStackTrace();
            // The retriever is released here because it will not be passed on to TrackInfo.read.
            TrackInfo.release(retriever);
            return null;
        } finally {
            // The finally block closes the descriptor on both paths; the tags are still read
            // afterwards from the retriever set up above.
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return TrackInfo.read(retriever);
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
