/*
 * Lets callers ask about a cached episode's progress, state and completion by key, and declares a
 * state change listener.
 */
package com.ixnetra.oraisomulih;

/**
 * Read access to the audio cache, by episode uri.
 */
public interface CacheQueryApi {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState status);
    }

    int getProgress(String key);

    CacheItem.CacheState getStatus(String key);

    boolean isDownloaded(String key);
}
