/*
 * Holds four tag strings, any of which may be null. read pulls them from a MediaMetadataRetriever
 * that already has a data source and always releases it, so a caller must not use the retriever
 * afterwards. release is also called on its own when the source could not be set.
 */
package com.ixnetra.oraisomulih;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a media file, as read by RemoteInfoLoader and AssetInfoLoader.
 */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;
    final String genre;

    private TrackInfo(String artist, String album, String year, String genre) {
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.genre = genre;
    }

    /**
     * Reads the tags of the retriever's data source and releases it; null when the file has no
     * tags.
     */
    static TrackInfo read(MediaMetadataRetriever retriever) {
        // The finally block releases the retriever even if an extraction throws.
        try {
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // When no tag is present the result is null, the same answer as for an unreadable
            // file.
            if (artist == null && album == null && year == null && genre == null) {
                return null;
            }
            return new TrackInfo(artist, album, year, genre);
        } finally {
            release(retriever);
        }
    }

    /**
     * Releases the retriever and only logs an IOException from release instead of passing it on.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
