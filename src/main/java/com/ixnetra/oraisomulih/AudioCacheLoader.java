/*
 * Loads a saved audio cache map on a worker thread. onHandleIntent resolves FILENAME in the app's
 * files dir, and read fills a fresh AudioCacheMap from the binary stream. The map is registered
 * with AudioCacheService before a local broadcast reports the outcome. AudioCacheUpdater also uses
 * read, so the record layout of AudioCacheMap.write and AudioCacheMap.read must stay in step.
 */
package com.ixnetra.oraisomulih;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME from the app's files dir into a new map, registers it
 * with AudioCacheService.putCacheMap and answers LOADED, FILE_NOT_FOUND or ERROR. The request's
 * extras, FILENAME and MERGE_AND_DELETE among them, go along with the answer.
 */
public class AudioCacheLoader extends IntentService {

    @SuppressWarnings("deprecation")
    public AudioCacheLoader() {
        // The name labels the IntentService's worker thread.
        super(AudioCacheLoader.class.getSimpleName());
    }

    static AudioCacheMap read(File file) throws IOException {
        // The map has the default size and no delete listener. A file holding more entries than
        // that size drops its oldest entries while being read, deleting their downloaded files
        // without any report.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            map.read(in);
        }
        finally {
            // Closing in finally releases the file even when map.read throws; the exception then
            // reaches onHandleIntent.
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
        // ERROR is the starting answer, so a missing or empty FILENAME and a failed read both
        // report it.
        String action = "com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.ERROR";
        if (filename != null && filename.length() > 0) {
            try {
                // The map is registered only after the whole file was read, so a failed read
                // leaves AudioCacheService's maps as they were.
                AudioCacheService.putCacheMap(filename, read(getFileStreamPath(filename)));
                action = "com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.LOADED";
            }
            catch (FileNotFoundException e) {
                action = "com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
            }
            catch (IOException | IllegalArgumentException e) {
                // An unreadable file, or a status name this app does not know, stays an ERROR.
            }
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
