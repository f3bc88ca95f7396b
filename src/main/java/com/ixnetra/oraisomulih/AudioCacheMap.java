/*
 * Keeps each episode's cache state (path, downloaded flag, state and progress) in an
 * access-ordered LinkedHashMap capped at size. Every setter goes through obtain, which creates a
 * missing entry and evicts the least recently used one. The getters answer CacheItem.empty() for
 * unknown keys instead of adding them. write and read stream the entries in a fixed field order
 * that the loader, saver and updater rely on.
 */
package com.ixnetra.oraisomulih;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The in-memory audio cache: one CacheItem per episode uri, at most size of them. A new key that
 * would exceed the size drops the least recently used entry and deletes its downloaded file. The
 * methods are synchronized, because the cache service, its loader, saver and updater threads and
 * the podcast screen's sync task share the maps.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String key, String path, boolean isDeleted);
    }

    /**
     * With size 0, each new key evicts the one held before, so EMPTY holds at most the last key
     * set.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The listeners are called from inside the synchronized methods, so they run while this map's
     * lock is held.
     */
    public CacheQueryApi.StatusListener statusListener;
    public DeleteResultListener deleteListener;

    private final int size;
    // In access order, so the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int size, DeleteResultListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key is answered without being added, so reads never evict.
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = obtain(key);
        // Only a real change notifies; setting the same state twice calls the listener once.
        if (item.state != status) {
            item.state = status;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        // -1 tells an unknown key apart from a stored progress, without creating an entry.
        return (item != null) ? item.progress : -1;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    /**
     * Progress is stored before the status, so a status listener that reads getProgress sees the
     * new value.
     */
    public synchronized void setProgress(String key, int progress, CacheItem.CacheState status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized void setDownloaded(String key, boolean isDownloaded) {
        obtain(key).downloaded = isDownloaded;
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * The app's audio cache folder on the external storage.
     */
    public String getDirectory() {
        // The folder is the shared Podcasts folder plus a subfolder named after this class's
        // package, the same for every map.
        File podcasts = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS);
        return new File(podcasts, AudioCacheMap.class.getPackage().getName()).getAbsolutePath();
    }

    /**
     * A path in the cache folder named after the uri's last segment. A name that another key's
     * file already has gets a number: "episode.mp3", "episode-1.mp3", "episode-2.mp3".
     */
    public synchronized String createPath(String key) {
        // Only the uri's last path segment counts, so the query is dropped: a uri ending in
        // "/ep1.mp3?x=1" gives "ep1.mp3".
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        // Every character other than a letter, digit, underscore, dot or hyphen becomes "_", so
        // "my ep#1.mp3" becomes "my_ep_1.mp3".
        name = name.replaceAll("[^\\w.-]", "_");
        int dot = name.lastIndexOf('.');
        // Testing dot > 0 keeps a leading dot in the base: ".hidden" has no extension, so its
        // numbered copies become ".hidden-1", ".hidden-2".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        String path = new File(getDirectory(), name).getAbsolutePath();
        // The key's own path is not a conflict, so asking again for the same key returns its
        // existing name. The loop stops at the first free number, and each step rescans all
        // entries.
        for (int n = 1; isPathOfOtherKey(path, key); ++n) {
            path = new File(getDirectory(), base + "-" + n + extension).getAbsolutePath();
        }
        return path;
    }

    /**
     * Copies the other map's entries into this one. Where both hold a key, the other's entry wins.
     */
    public synchronized void merge(AudioCacheMap other) {
        // Locking other keeps its entries from changing while they are copied.
        synchronized (other) {
            for (CacheItem entry : other.items.values()) {
                // Entries go in the other map's order, least recently used first, so its most
                // recent key ends up most recent here. If the merged entries exceed this map's
                // size, obtain evicts entries and may delete their files.
                CacheItem item = obtain(entry.fileKey);
                item.downloaded = entry.downloaded;
                item.state = entry.state;
                item.path = entry.path;
                item.progress = entry.progress;
            }
        }
    }

    /**
     * Writes the entries, least recently used first, so reading them back keeps their order.
     */
    synchronized void write(DataOutputStream out) throws IOException {
        // The count comes first so read knows how many records follow. Each record is key, path,
        // downloaded flag, state name and progress, and read must use the same order.
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.fileKey);
            out.writeUTF(item.path);
            out.writeBoolean(item.downloaded);
            // The state is stored by enum name, so renaming a CacheState constant makes older
            // files fail in valueOf with IllegalArgumentException, which the loader and updater
            // report as ERROR.
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    synchronized void read(DataInputStream in) throws IOException {
        // Records go through obtain into whatever entries already exist, so reading into a
        // non-empty or small map can evict entries. A negative count reads nothing.
        for (int count = in.readInt(); count > 0; --count) {
            CacheItem item = obtain(in.readUTF());
            item.path = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
    }

    private boolean isPathOfOtherKey(String path, String key) {
        for (CacheItem item : items.values()) {
            if (!item.fileKey.equals(key) && path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The key's entry, made if missing. Making one in a full map first drops the least recently
     * used entry, and deletes its downloaded file.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            // The isEmpty test keeps a size of 0 from calling next() on an empty iterator.
            // Removing through the iterator updates the map in place.
            if (items.size() >= size && !items.isEmpty()) {
                Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
                CacheItem dropped = eldest.next().getValue();
                eldest.remove();
                // Only entries marked downloaded with a non-empty path have a file to remove;
                // other entries are dropped silently.
                if (dropped.downloaded && dropped.path.length() > 0) {
                    File file = new File(dropped.path);
                    // A file that is already gone counts as deleted, so the listener hears false
                    // only when the file still exists after delete.
                    boolean isDeleted = file.delete() || !file.exists();
                    if (deleteListener != null) {
                        deleteListener.onDeleteResult(dropped.fileKey, dropped.path, isDeleted);
                    }
                }
            }
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }
}
