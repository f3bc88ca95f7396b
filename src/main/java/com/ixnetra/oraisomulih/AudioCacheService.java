/*
 * Keeps the current AudioCacheMap, which maps download keys (source URIs) to cache items, in step
 * with four worker services: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver
 * read and write cache files, and AudioCacheUpdater records a finished download into a cache file
 * that is not current. Each worker reports back by local broadcast to one of four inner receivers
 * registered in onCreate, which update the map, pendingDownloads and activeDownloads, and then
 * re-broadcast AudioCache events to the app. Every download started by startDownload raises
 * activeDownloads and keeps the service in the foreground, and each terminal event lowers it
 * again. When it reaches zero, the cache is saved if it changed and the foreground notification is
 * removed. Saves and loads are tracked by savingFilename and loadingFilename, and maps are shared
 * by filename through the static cacheMaps registry.
 */
package com.ixnetra.oraisomulih;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of downloaded audio files in a cache map and broadcasts their status.
 */

public class AudioCacheService extends Service implements CacheQueryApi {

    /**
     * Handles FileDownloader events. An event applies to the current map when its
     * AUDIO_CACHE_FILENAME equals currentFilename, or when the current map already holds the key.
     * A DOWNLOADED event tagged with another cache file is also forwarded to AudioCacheUpdater, so
     * that file records the download as well.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String audioCacheFile = intent.getStringExtra("com.ixnetra.oraisomulih.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing. For example, an event tagged "a" while
            // currentFilename is "b" gives false, so it is acted on only if cacheMap contains the
            // key; a download started before a switchCache can still update the new map this way.
            boolean isCurrentCache = ((audioCacheFile != null) && (audioCacheFile.equals(currentFilename)));

            if ("com.ixnetra.oraisomulih.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");
                // activeDownloads is not raised here; only startDownload raises it.
                // trackPendingDownload adds to a Set, so a key already pending from startDownload
                // stays a single entry.
                if (key != null && key.length() > 0 && (isCurrentCache || cacheMap.contains(key))) {
                    String path = intent.getStringExtra("com.ixnetra.oraisomulih.extra.TO_PATH");

                    cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
                    trackPendingDownload(key);

                    Intent intentDownloading = new Intent();
                    intentDownloading.setAction("com.ixnetra.oraisomulih.AudioCache.broadcast.DOWNLOADING");
                    intentDownloading.addCategory(Intent.CATEGORY_DEFAULT);
                    intentDownloading.putExtra("com.ixnetra.oraisomulih.extra.FROM_URI", key);
                    intentDownloading.putExtra("com.ixnetra.oraisomulih.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intentDownloading);
                }
            }

            if ("com.ixnetra.oraisomulih.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentCache || cacheMap.contains(key)) {
                        String path = intent.getStringExtra("com.ixnetra.oraisomulih.extra.TO_PATH");

                        cacheMap.setDownloaded(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);

                        // A cancelled autoplay PendingIntent throws CanceledException, which is
                        // swallowed so that the map update, the DOWNLOADED broadcast and the
                        // count-down below still happen.
                        boolean autoplay = intent.getBooleanExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Computed before the key is removed from pendingDownloads, because
                        // afterwards isPendingDownload(key) would be false and the counter would
                        // never be lowered.
                        boolean updateActiveDownloads = (isCurrentCache || isPendingDownload(key));
                        // pendingDownloads is kept either null or non-empty. Both
                        // isPendingDownload and trackPendingDownload accept null, so dropping the
                        // empty set is harmless.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Lowered once per terminal event of a counted download and clamped at
                        // zero. For example, two started downloads give 2; the first DOWNLOADED
                        // gives 1 and the foreground stays; the second gives 0, which triggers
                        // saveIfChanged and stopForeground(true), removing the notification.
                        if (updateActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This also runs when the current map holds the key but the event was tagged
                    // with another file. In that case the download is written both into the
                    // current map above and into its own cache file through the updater.
                    if (!isCurrentCache) {
                        // Record the download in the cache file it was requested for
                        String path = intent.getStringExtra("com.ixnetra.oraisomulih.extra.TO_PATH");
                        if (audioCacheFile != null && !audioCacheFile.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
                            Intent intentUpdate = new Intent("com.ixnetra.oraisomulih.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All extras of the downloader event go along with the update,
                                // including AUTOPLAY and AUTOPLAY_INTENT, unless the current map
                                // held the key and the autoplay intent was already sent above.
                                intentUpdate.putExtras(intent.getExtras());
                                if (cacheMap.contains(key)) {
                                    intentUpdate.putExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY", false);
                                }
                            }
                            // These are put after putExtras, so they override any extras of the
                            // same name copied from the downloader event.
                            intentUpdate.putExtra("com.ixnetra.oraisomulih.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
                            intentUpdate.putExtra("com.ixnetra.oraisomulih.extra.KEY", key);
                            intentUpdate.putExtra("com.ixnetra.oraisomulih.extra.PATH", path);
                            // ContextCompat starts a foreground service on Android O and later and
                            // a plain service before that, so the updater can run while the app is
                            // in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, intentUpdate);
                        }
                    }
                }
            }

            // Only refreshes the shared notification; the map and the counters are left alone.
            if ("com.ixnetra.oraisomulih.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || cacheMap.contains(key))) {
                    long current = intent.getLongExtra("com.ixnetra.oraisomulih.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.ixnetra.oraisomulih.extra.TOTAL_BYTES", 0);

                    String path = intent.getStringExtra("com.ixnetra.oraisomulih.extra.TO_PATH");
                    // The notification shows just the last path segment. "/data/a/song.mp3"
                    // becomes "song.mp3", "C:\x\b.mp3" with no '/' becomes "b.mp3", a path with no
                    // separator is shown whole, and a null path shows "".
                    String filename = "";
                    if (path != null) {
                        filename = path;
                        int n = filename.lastIndexOf('/');
                        if (n < 0) {
                            n = filename.lastIndexOf('\\');
                        }
                        if (n >= 0) {
                            filename = filename.substring(n+1);
                        }
                    }

                    // The long byte counts are cast to int for setProgress(max, progress,
                    // indeterminate). The builder is shared, so this content text stays on it
                    // until the next setContentText, such as the "" set in startDownload.
                    Notification notification = getNotificationBuilder().setContentText(filename).setProgress((int)total, (int)current, false).build();

                    // The same id that startForeground uses, so this replaces the content of the
                    // foreground notification rather than adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);

                }
            }

            if ("com.ixnetra.oraisomulih.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");

                if (key != null && key.length() > 0 && (isCurrentCache || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
                }
                // A download started under another cache file is counted down even when the
                // current map lacks its key.
                if (key != null && key.length() > 0) {
                    // Counted only when the download was started under the current file or is
                    // still pending, mirroring the DOWNLOADED branch, so each started download is
                    // lowered once.
                    if (isCurrentCache || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.ixnetra.oraisomulih.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentCache || cacheMap.contains(key))) {
                    cacheMap.setStatus(key, CacheItem.CacheState.ERROR);

                    // The error message is sent in the ERROR_MESSAGE extra, with the key in FILE.
                    // A missing or empty message falls back to broadcastError, whose FILE extra is "".
                    String errorMessage = intent.getStringExtra("com.ixnetra.oraisomulih.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent intentError = new Intent();
                        intentError.setAction("com.ixnetra.oraisomulih.AudioCache.broadcast.ERROR");
                        intentError.addCategory(Intent.CATEGORY_DEFAULT);
                        intentError.putExtra("com.ixnetra.oraisomulih.extra.ERROR_MESSAGE", errorMessage);
                        intentError.putExtra("com.ixnetra.oraisomulih.extra.FILE", key);
                        broadcastManager.sendBroadcast(intentError);
                    }
                    else {
                        broadcastError();
                    }
                }
                if (key != null && key.length() > 0) {
                    // Same count-down as for CANCELLED. An ERROR ends the download, so it is no
                    // longer pending.
                    if (isCurrentCache || isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results in two modes. A plain load of the current file is matched
     * against currentFilename and loadingFilename. A merge-and-delete load, started by mergeCache,
     * folds another file's map into the current one and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.ixnetra.oraisomulih.extra.MERGE_AND_DELETE", false);
                    // Merge mode. The loaded map is looked up in cacheMaps under filename. If it
                    // is absent, nothing is merged and no LOADED broadcast is sent.
                    if (mergeAndDelete) {
                        boolean isMerged = false;
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap prefetched = getCacheMap(filename);
                            if (prefetched != null) {
                                // The listeners are attached before the map becomes current, so
                                // status changes and delete results from it reach this service.
                                prefetched.deleteListener = deleteListener;
                                prefetched.statusListener = statusListener;
                                isMerged = true;

                                if (prefetched != cacheMap && cacheMap != null) {
                                    // The current map is merged into the loaded one, which then
                                    // replaces it and is registered under currentFilename, so
                                    // later saves of the current file include both sets of
                                    // entries.
                                    prefetched.merge(cacheMap);
                                }
                                cacheMap = prefetched;
                                putCacheMap(currentFilename, cacheMap);

                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The merged file is deleted in the background and the result
                                    // is ignored; the merge has already taken effect in memory.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean isFileDeleted) {
                                        }
                                    }).execute(path);
                                }

                                // Marked even when the file did not exist, so mergeCache will not
                                // request it again.
                                markNotFound(AudioCacheService.this, filename);

                                // Only the entry under the merged file's name is dropped; the same
                                // map stays reachable under currentFilename.
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }
                        }

                        // Raising lastChangeTime makes isCacheChanged true, so the merged map is
                        // written by the next saveIfChanged. The broadcast carries the merged
                        // file's name, not currentFilename.
                        if (isMerged) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // With mergeExisting set, if the loader's map registered under filename
                        // differs from the current map, the current map's entries are merged into
                        // it. This keeps changes made while the load ran. If no map is registered,
                        // openCache calls loadCache, which does nothing here because
                        // loadingFilename still equals filename; this is why loadingFilename is
                        // cleared only afterwards.
                        openCache(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            }

            if ("com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
                // Merge-mode loads never set loadingFilename, so their cancel events are ignored
                // unless the names happen to match.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }

            if ("com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixnetra.oraisomulih.extra.MERGE_AND_DELETE", false);
                // In merge mode the file is flagged so mergeCache skips it from now on; in plain
                // mode a generic error is broadcast. markNotFound ignores a null or empty name.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();

                    loadingFilename = "";
                }
            }

            if ("com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.ixnetra.oraisomulih.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped without flagging the file, so a later mergeCache
                // tries it again.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver results for the file in savingFilename. Each terminal event clears
     * savingFilename, so startSaver accepts that name again, and then starts loading
     * pendingFilename if one is set.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixnetra.oraisomulih.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
                // An event for an older save is ignored once startSaver has moved savingFilename
                // to another file.
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is set only on success, to the time the save started, so changes
                    // made while it ran still count. After a cancel or error, isCacheChanged stays
                    // true and a later saveIfChanged tries again.
                    lastSaveTime = saveStartTime;

                    Intent intentSaved = new Intent();
                    intentSaved.setAction("com.ixnetra.oraisomulih.AudioCache.broadcast.SAVED");
                    intentSaved.addCategory(Intent.CATEGORY_DEFAULT);
                    intentSaved.putExtra("com.ixnetra.oraisomulih.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(intentSaved);

                    savingFilename = "";

                    // loadCache also clears pendingFilename when the name matches. It is cleared
                    // here anyway, so the name is not retried when loadCache skips a file that is
                    // already loading.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.ixnetra.oraisomulih.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled save leaves lastSaveTime unchanged, so the cache still counts as
                    // changed.
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }

            if ("com.ixnetra.oraisomulih.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into a cache file other than the
     * current one, forwarded by FileDownloaderReceiver.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixnetra.oraisomulih.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.ixnetra.oraisomulih.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.ixnetra.oraisomulih.extra.PATH");

                    // FileDownloaderReceiver sets AUTOPLAY to false in the forwarded extras when
                    // it already sent the autoplay intent, so playback is started at most once.
                    // Otherwise it starts here, after the record is saved.
                    boolean autoplay = intent.getBooleanExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Still pending means FileDownloaderReceiver did not count this download down,
                    // because the current map lacked the key. For example, a download started
                    // under file A whose key is absent from the current map B is lowered here. If
                    // B held the key, it was lowered there, and this SAVED only re-broadcasts.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }

            if ("com.ixnetra.oraisomulih.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.ixnetra.oraisomulih.extra.KEY");
                if (key != null && key.length() > 0) {

                    // Same rule as SAVED, but no DOWNLOADED broadcast is sent.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.ixnetra.oraisomulih.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.ixnetra.oraisomulih.extra.KEY");
                if (key != null && key.length() > 0) {

                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates.
     */
    static final private int kDefaultCacheSize = 1024;
    static int getDefaultCacheSize() {
        return kDefaultCacheSize;
    }

    /**
     * Assigned in onCreate. Every broadcast method and the status listener depend on it, so none
     * may run before onCreate.
     */
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Static, so it outlives a single service instance. Created lazily by putCacheMap.
     * ConcurrentHashMap rejects null keys and values, which is why both accessors refuse a null or
     * empty key and putCacheMap turns a null value into a removal.
     */
    static private Map<String, AudioCacheMap> cacheMaps;
    /**
     * Returns null for a null or empty key, before the first put, and for an unknown name.
     */
    static public AudioCacheMap getCacheMap(String key) {
        AudioCacheMap value = null;
        if (key != null && key.length() > 0 && cacheMaps != null) {
            value = cacheMaps.get(key);
        }
        return value;
    }
    /**
     * A null value removes the entry. A null or empty key is ignored without error.
     */
    static public void putCacheMap(String key, AudioCacheMap value) {
        if (key != null && key.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }

            if (cacheMaps != null) {
                if (value != null) {
                    cacheMaps.put(key, value);
                }
                else {
                    cacheMaps.remove(key);
                }
            }
        }
    }
    /**
     * "" means no cache file has been opened yet. switchCache treats that case as a first open and
     * merges into the new file instead of saving.
     */
    private String currentFilename = "";
    /**
     * Consumed by the saver receiver and by loadCache, which both clear it once the load is
     * started.
     */
    private String pendingFilename = "";

    /**
     * The cache counts as changed while lastChangeTime > lastSaveTime. For example, a save starts
     * at t=100, a status changes at t=105, and SAVED sets lastSaveTime to 100; 105 > 100, so the
     * cache is still changed.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * The file whose save (or load) is in flight, or "" when none. onCreate sets both to "" when
     * it registers the matching receiver; before that they are null, which the equals checks
     * tolerate.
     */
    private String savingFilename;
    private String loadingFilename;

    /**
     * Keys of downloads that were started or reported DOWNLOADING and have not ended. Null when
     * there are none.
     */
    private Set<String> pendingDownloads;
    /**
     * When non-null, receives each status change after the STATUS_CHANGE broadcast is sent.
     */
    private CacheQueryApi.StatusListener externalListener;
    /**
     * The number of downloads started by startDownload that have not yet reached a terminal event.
     * Kept at zero or above by clamping in every count-down.
     */
    private int activeDownloads;

    /**
     * Turns a map's delete result into either a DELETED broadcast or an ERROR broadcast that
     * carries a localized message with the path.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String key, String path, boolean isDeleted) {
            if (isDeleted) {
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Created with a delete listener only; onCreate attaches statusListener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(kDefaultCacheSize, deleteListener);

    /**
     * Stamps lastChangeTime, which makes isCacheChanged true until the next successful save, and
     * broadcasts STATUS_CHANGE with the enum name in STATUS and the key in FILE.
     */
    private CacheQueryApi.StatusListener statusListener = new CacheQueryApi.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.ixnetra.oraisomulih.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.ixnetra.oraisomulih.extra.STATUS", status.name());
            intent.putExtra("com.ixnetra.oraisomulih.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Called once per started download. Repeated calls reuse the same id, so there is still one
     * notification, but each call raises the counter by one.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * With a live instance the save runs directly. Otherwise a SAVE_CACHE request with
     * ONLY_IF_CHANGED and no FILENAME is sent, so onStartCommand falls back to currentFilename and
     * saves only if the cache changed.
     */
    static void saveCacheIfChanged(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        }
        else {
            Intent intent = new Intent("com.ixnetra.oraisomulih.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.ixnetra.oraisomulih.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }
    /**
     * Nothing is saved while currentFilename is empty, since startSaver rejects an empty name.
     */
    private void saveIfChanged() {
        if (isCacheChanged()) {
            startSaver(currentFilename, cacheMap);
        }
    }
    private boolean isCacheChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves the current map under filename whether or not anything changed.
     */
    private void saveFile(String filename) {
        startSaver(filename, cacheMap);
    }

    /**
     * The request is dropped for an empty name, a null map, or a file already being saved; a
     * repeat save of the same file is not queued. The map is registered under the filename before
     * the saver starts, because the intent carries only the name. Starting a save of another file
     * replaces savingFilename, so events of the earlier save are then ignored.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(savingFilename))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, map);
            intent.putExtra("com.ixnetra.oraisomulih.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Sets a boolean "notfound_" + filename in SharedPreferences named after this class, which
     * mergeCache reads. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences pref = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * With no registered map, a fresh empty map becomes current at once, is registered and is
     * filled later by the loader's LOADED event; the previous map is not merged in this branch.
     * With a registered map, it is reused, given this service's listeners and, when mergeExisting
     * is set, merged with the current map. currentFilename is updated in both branches.
     */
    private void openCache(String filename, boolean mergeExisting) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cacheMap = new AudioCacheMap(kDefaultCacheSize, deleteListener);
            cacheMap.statusListener = statusListener;
            putCacheMap(filename, cacheMap);

            loadCache(filename);
        }
        else {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            if (mergeExisting && cacheMap != null && map != cacheMap) {
                map.merge(cacheMap);
            }

            cacheMap = map;
        }
        currentFilename = filename;
    }
    /**
     * Ignores a null or empty name and a file that is already loading. Uses startService, not a
     * foreground start.
     */
    final void loadCache(String filename) {
        boolean isLoading = (filename != null && filename.length() > 0 && filename.equals(loadingFilename));

        if (!isLoading && (filename != null && filename.length() > 0)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.ixnetra.oraisomulih.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Built once and reused for all download notifications on the "audio_cache" channel, which
     * onCreate creates on Android O and later. Callers change its text and progress, and those
     * changes persist on the shared builder.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void trackPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }
    /**
     * False for a null key or when no download is pending.
     */
    final boolean isPendingDownload(String key) {
        return (pendingDownloads != null && (key != null && pendingDownloads.contains(key)));
    }

    /**
     * Each query and setter below delegates to the current map. After onDestroy sets cacheMap to
     * null, they return defaults: -1, NONE, "", CacheItem.empty() or false, and setters do
     * nothing.
     */
    @Override
    public final int getProgress(String key) {
        if (cacheMap != null) {
            return cacheMap.getProgress(key);
        }
        return -1;
    }

    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgress(String key, int progress, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final CacheItem.CacheState getStatus(String key) {
        if (cacheMap != null) {
            return cacheMap.getStatus(key);
        }
        return CacheItem.CacheState.NONE;
    }

    public final String getDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    public final void setDownloaded(String key, boolean isDownloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, isDownloaded);
        }
    }

    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String key) {
        if (cacheMap != null) {
            return cacheMap.contains(key);
        }
        return false;
    }

    public final boolean isDownloaded(String key) {
        if (cacheMap != null) {
            return cacheMap.isDownloaded(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cacheMap != null) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /**
     * Plain request that keeps the existing path check and has no autoplay PendingIntent.
     */
    public final boolean startDownload(String key, boolean autoplay) {
        return startDownload(key, false, autoplay, null);
    }

    /**
     * Returns true when a download is already pending, when the file is already cached, or when a
     * new download is started. Returns false for a null or empty key, a null map, or storage that
     * is not writable. A cached item whose file has vanished falls through and is downloaded
     * again. overwritePath only skips the cached-file check; the OVERWRITE extra sent to the
     * downloader is false in every case.
     */
    public final boolean startDownload(String key, boolean overwritePath, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(key)) {
            return true;
        }
        if (cacheMap != null && key != null && key.length() > 0) {
            if (!overwritePath && cacheMap.isDownloaded(key)) {
                String path = cacheMap.getPath(key);
                if (new File(path).exists()) {
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                    // An already cached file does not raise activeDownloads and does not show a
                    // notification.
                    broadcastAlreadyInCache(key, path);
                    return true;
                }
            }
            if (Storage.isWritable()) {
                // Only a download that is started adds one to activeDownloads, which its terminal
                // event lowers again.
                showForegroundNotification(getNotificationBuilder().setContentText("").build());
                cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
                // mkdirs returns false when the directory already exists, so its result is not
                // checked.
                new File(cacheMap.getDirectory()).mkdirs();
                // The path is stored in the map first and read back for TO_PATH, so the downloader
                // and the map agree on it.
                String path = cacheMap.createPath(key);
                cacheMap.setPath(key, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.ixnetra.oraisomulih.extra.FROM_URI", key);
                intent.putExtra("com.ixnetra.oraisomulih.extra.TO_PATH", cacheMap.getPath(key));
                intent.putExtra("com.ixnetra.oraisomulih.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY", autoplay);
                // Tags the request with the file that was current when it started, so the
                // downloader's events can still be matched after a switchCache.
                intent.putExtra("com.ixnetra.oraisomulih.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.ixnetra.oraisomulih.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.ixnetra.oraisomulih.extra.OVERWRITE", false);
                ArrayList<String> unacceptableTypes = new ArrayList<>();
                // Passed so the downloader can turn down responses that are HTML pages instead of
                // audio.
                unacceptableTypes.add("text/html");
                intent.putStringArrayListExtra("com.ixnetra.oraisomulih.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
                startService(intent);
                trackPendingDownload(key);
                return true;
            }
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are sent a CANCEL; the downloader's CANCELLED event then
     * does the status change and the count-down.
     */
    public final void cancelDownload(String key) {
        if (cacheMap != null && key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(key);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixnetra.oraisomulih.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixnetra.oraisomulih.extra.FROM_URI", key);
                intent.putExtra("com.ixnetra.oraisomulih.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixnetra.oraisomulih.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once the request is accepted, not when the file is gone; the outcome arrives
     * later as a DELETED or ERROR broadcast. If the file is already missing, the item is reset to
     * not downloaded and READY without a broadcast. A downloaded item with an empty path also
     * returns true with nothing done.
     */
    public final boolean deleteCache(final String key) {
        if (cacheMap != null && key != null && key.length() > 0 && Storage.isWritable() && cacheMap.isDownloaded(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public void onDeleted(boolean isFileDeleted) {
                            if (isFileDeleted) {
                                cacheMap.setDownloaded(key, false);
                                cacheMap.setStatus(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                                return;
                            }
                            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                }
                else {
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Loads another cache file to merge it into the current one, unless it was marked as not found.
     */
    public final void mergeCache(String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = false;
            SharedPreferences pref = getSharedPreferences(AudioCacheService.class.getSimpleName(), MODE_PRIVATE);
            if (pref != null) {
                isNotFound = pref.getBoolean("notfound_" + filename, false);
            }
            // Skips files flagged by markNotFound and the current file. The result comes back as a
            // LOADED, FILE_NOT_FOUND or ERROR event with MERGE_AND_DELETE set.
            if (!isNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.ixnetra.oraisomulih.extra.FILENAME", filename);
                intent.putExtra("com.ixnetra.oraisomulih.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switching to the current file does nothing. On the first open, with currentFilename empty,
     * the map built before any file was opened is merged into the new file's map. Otherwise the
     * current map is registered and saved under its own name, and the new file opens without a
     * merge.
     */
    public final void switchCache(String filename) {
        if (filename.length() > 0) {
            if (cacheMap != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    openCache(filename, true);
                    return;
                }
                putCacheMap(currentFilename, cacheMap);
                saveFile(currentFilename);
            }
            openCache(filename, false);
        }
    }

    /**
     * Sent instead of DOWNLOADED when startDownload finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixnetra.oraisomulih.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnetra.oraisomulih.extra.FROM_URI", key);
        intent.putExtra("com.ixnetra.oraisomulih.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixnetra.oraisomulih.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnetra.oraisomulih.extra.FROM_URI", key);
        intent.putExtra("com.ixnetra.oraisomulih.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixnetra.oraisomulih.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnetra.oraisomulih.extra.FROM_URI", key);
        intent.putExtra("com.ixnetra.oraisomulih.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries no ERROR_MESSAGE and an empty FILE extra, so listeners cannot tell which item
     * failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.ixnetra.oraisomulih.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnetra.oraisomulih.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Same action as broadcastError, but names the key in FILE and carries a message.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();
        intent.setAction("com.ixnetra.oraisomulih.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnetra.oraisomulih.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixnetra.oraisomulih.extra.FILE", key);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixnetra.oraisomulih.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnetra.oraisomulih.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.ixnetra.oraisomulih.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixnetra.oraisomulih.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new LocalBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, since the listeners and receivers registered below broadcast through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O; the channel id matches the one used by
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", name, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY sentinel with a fresh one before the status
        // listener is attached to it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(kDefaultCacheSize, deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Each receiver is registered only once, guarded by its null field, and its filter
        // includes CATEGORY_DEFAULT, the category every broadcast here carries.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixnetra.oraisomulih.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixnetra.oraisomulih.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.ixnetra.oraisomulih.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixnetra.oraisomulih.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixnetra.oraisomulih.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixnetra.oraisomulih.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixnetra.oraisomulih.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.ixnetra.oraisomulih.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is dropped, so no late worker event reaches a
        // null cacheMap.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after savingFilename has been cleared, so a save of the current file that is still
        // running does not block this one. Its SAVED event is no longer received, so lastSaveTime
        // stays as it was.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaches the listeners, so a map kept in cacheMaps no longer calls into this
            // destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action. Actions not listed, and START or SET_ITEM, change nothing.
        String action = intent.getAction();

        if (action.equals("com.ixnetra.oraisomulih.AudioCache.action.START")) {
            // nothing to do, the service is running
        }
        else if (action.equals("com.ixnetra.oraisomulih.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
            // An empty FILENAME falls back to currentFilename. If both are empty, saveFile does
            // nothing because startSaver rejects an empty name.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            // With ONLY_IF_CHANGED the save happens only when a change is newer than the last
            // successful save; without it, the file is always saved.
            boolean onlyIfDirty = intent.getBooleanExtra("com.ixnetra.oraisomulih.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfDirty || isCacheChanged()) {
                saveFile(filename);
            }
        }
        else if (action.equals("com.ixnetra.oraisomulih.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }

            loadCache(filename);
        }
        else if (action.equals("com.ixnetra.oraisomulih.AudioCache.action.SET_ITEM")) {
            // not handled
        }
        else if (action.equals("com.ixnetra.oraisomulih.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");
            boolean overwritePath = intent.getBooleanExtra("com.ixnetra.oraisomulih.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixnetra.oraisomulih.extra.AUTOPLAY_INTENT");
            // The boolean result is discarded, so a refused download sends no broadcast from here.
            startDownload(fromUri, overwritePath, autoplay, autoplayIntent);
        }
        else if (action.equals("com.ixnetra.oraisomulih.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.ixnetra.oraisomulih.extra.FROM_URI");
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it unless
        // further start requests are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again later.
        return true;
    }

}
