/*
 * Holds the listener counts, status, bitrate and song title as an immutable record.
 */
package com.ixnetra.oraisomulih;

/**
 * The figures of a SHOUTcast server's status page for a live stream. empty() is the one shared
 * result that stands for none.
 */
final class TrackResult {
    /**
     * All figures are zero and the title is empty.
     */
    private static final TrackResult EMPTY = new TrackResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    /**
     * Read through getSongTitle, unlike the int figures, which are read directly.
     */
    private final String songTitle;

    /** The arguments are in the order of the status page's line. */
    TrackResult(int currentListeners, int status, int peakListeners, int maxListeners,
                int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Always returns the same instance rather than a new one.
     */
    static TrackResult empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
