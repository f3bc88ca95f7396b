package com.ixnetra.oraisomulih;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Plays a playlist's tracks.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /** The running service, for the playlist managers' static hooks. */
    static volatile AudioService instance;

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Playlist playlist;

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * A playlist manager loaded a playlist. The running service takes it up if it plays the
     * playlist with the same id.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        adopt(loaded);
    }

    /**
     * A playlist manager expanded a playlist. The running service takes it up if it plays the
     * playlist with the same id.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        adopt(expanded);
    }

    /**
     * Runs on the main thread, where the service and the screens use the playlist. The new list
     * keeps the place, modes and state of the old one: the current track is found by its uri.
     */
    private static void adopt(final Playlist newPlaylist) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service == null || newPlaylist == null || !newPlaylist.isSameAs(service.playlist)
                        || newPlaylist == service.playlist) {
                    return;
                }
                Playlist old = service.playlist;
                AudioItem current = old.getCurrentItem();
                newPlaylist.setCurrentIndex(current != null ? newPlaylist.indexOf(current.uri) : -1);
                newPlaylist.repeatMode = old.repeatMode;
                newPlaylist.shuffleMode = old.shuffleMode;
                newPlaylist.playbackState = old.playbackState;
                service.playlist = newPlaylist;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }
}
