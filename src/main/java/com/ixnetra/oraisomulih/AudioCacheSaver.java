/*
 * Persists one cache map on a worker thread. onStartCommand first enters the foreground, then
 * onHandleIntent looks the map up in AudioCacheService by FILENAME. write streams it through
 * AudioCacheMap.write into the app's files dir, and a local broadcast reports the outcome.
 * AudioCacheUpdater shares both write and the foreground notification.
 */
package com.ixnetra.oraisomulih;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map that AudioCacheService.getCacheMap holds for FILENAME to that file in the app's
 * files dir and answers SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    @SuppressWarnings("deprecation")
    public AudioCacheSaver() {
        super(AudioCacheSaver.class.getSimpleName());
    }

    static void write(AudioCacheMap map, File file) throws IOException {
        // Opening the stream truncates any earlier content of the file.
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            map.write(out);
        }
        finally {
            out.close();
        }
    }

    /**
     * AudioCacheService starts the saver and the updater with startForegroundService from Android
     * O on, which asks each start to be followed by startForeground. The notification goes when
     * the service stops.
     */
    static void startForegroundNotification(Service service) {
        // A fixed id means each start replaces the same notification instead of adding another.
        service.startForeground(R.id.audio_cache_file_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_notify_sync)
                        .setShowWhen(false)
                        .build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Foreground is entered before the intent is queued, so it happens on every start, even
        // while earlier work is still pending.
        startForegroundNotification(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action = "com.ixnetra.oraisomulih.AudioCacheSaver.broadcast.ERROR";
        // When getCacheMap returns null, nothing is written and the answer is ERROR.
        if (map != null) {
            try {
                write(map, getFileStreamPath(filename));
                action = "com.ixnetra.oraisomulih.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException | IllegalArgumentException e) {
                // The answer stays ERROR.
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Unlike the loader, only FILENAME is copied into the answer, not the request's other
        // extras.
        result.putExtra("com.ixnetra.oraisomulih.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
