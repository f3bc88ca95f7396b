/*
 * Describes one cached episode: its key, download flag, state, file path and download progress.
 */
package com.ixnetra.oraisomulih;

/**
 * One entry of an AudioCacheMap: an episode's uri, the file it is downloaded to, its status and
 * its saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        READY,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /**
     * The episode's uri, which is the item's key in its map.
     */
    public final String fileKey;
    /**
     * True while the item claims a downloaded file on disk.
     */
    public boolean downloaded;
    /**
     * Every new item starts in NONE with an empty path and progress 0.
     */
    public CacheState state = CacheState.NONE;
    String path = "";
    int progress;

    CacheItem(String fileKey) {
        this.fileKey = fileKey;
    }

    /**
     * A new item for no key, which getItem returns for a key that is not in the map.
     */
    public static CacheItem empty() {
        // Each call makes a new instance, so it cannot be told apart by identity.
        return new CacheItem("");
    }
}
