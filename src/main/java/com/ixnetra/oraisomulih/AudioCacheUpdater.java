/*
 * Applies a finished download to a cache file that may not be loaded. It prefers the live map from
 * AudioCacheService so that memory and file agree, and otherwise falls back to the file or a fresh
 * map. It then sets the path, downloaded flag and DOWNLOADED state and rewrites the whole file
 * with AudioCacheSaver.write.
 */
package com.ixnetra.oraisomulih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME,
 * which is not the current one: in its map in memory if AudioCacheService holds one, else in the
 * map read from the file, and writes the file. It answers SAVED or ERROR with all the request's
 * extras.
 */
public class AudioCacheUpdater extends IntentService {

    @SuppressWarnings("deprecation")
    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground comes first, as in AudioCacheSaver, because both services are started the
        // same way.
        AudioCacheSaver.startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without an answer, unlike a failure below, which still
        // broadcasts ERROR.
        if (intent == null || !"com.ixnetra.oraisomulih.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.ixnetra.oraisomulih.extra.KEY");
        String path = intent.getStringExtra("com.ixnetra.oraisomulih.extra.PATH");
        String action = "com.ixnetra.oraisomulih.AudioCacheUpdater.broadcast.ERROR";
        try {
            File file = getFileStreamPath(filename);
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                // A missing file is not an error: the entry goes into a fresh map of the default
                // size, and the write below creates the file.
                map = file.exists() ? AudioCacheLoader.read(file) : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            // Path and flag are set before the status, so a status listener on a live map sees the
            // finished entry. On a live map these calls also make the key the most recent.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.write(map, file);
            action = "com.ixnetra.oraisomulih.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException | IllegalArgumentException e) {
            // The answer stays ERROR.
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
