package com.ixnetra.oraisomulih;

/**
 * How the podcast screen's episodes are to be played, as the preferences screen stores it.
 */
public enum PlayerType {
    /** Played from the network as they download. */
    STREAM,
    /** Downloaded first, then played from the file. */
    DOWNLOAD
}
