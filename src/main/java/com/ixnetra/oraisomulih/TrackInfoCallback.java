/*
 * The info loaders answer through this one method with a TrackInfo or null.
 */
package com.ixnetra.oraisomulih;

/**
 * Receives a media file's tags on the main thread; null when the file has none.
 */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
