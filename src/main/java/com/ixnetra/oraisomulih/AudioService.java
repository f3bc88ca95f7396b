/*
 * Runs playback as a started and bound service. onStartCommand maps the PLAY, PAUSE, STOP, PREV
 * and NEXT actions onto play, pause and stop, which move one MediaPlayer through Preparing,
 * Playing, Paused and Stopped. Every change goes through setState, which mirrors it into the
 * playlist, optionally into AudioCacheService, and into a STATE_CHANGED broadcast. A PLAY for a
 * playlist the service does not hold sends that playlist's load intent and waits. The static
 * instance and adopt then let playlist managers hand the playlist back on the main thread.
 */
package com.ixnetra.oraisomulih;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer: a downloaded episode from its cached file, a
 * remote file or live stream from its URL, an asset from the playlist's folder. Screens bind it
 * and start it with the actions below; it reports its state in local broadcasts and, when asked,
 * in the audio cache, which the podcast rows read.
 */
public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PREFIX = "com.ixnetra.oraisomulih.audio.action.";
    private static final String EXTRA_PREFIX = "com.ixnetra.oraisomulih.extra.";
    private static final String BROADCAST_PREFIX = "com.ixnetra.oraisomulih.broadcast.";
    private static final String CHANNEL_ID = "audio_player";

    /** The running service, for the playlist managers' static hooks. */
    static volatile AudioService instance;

    /**
     * Bound to the main looper, so adopt's work runs on the thread that uses the player and the
     * playlist.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** The player type of the screen that last handed over its playlist (2: the podcast screen). */
    public int playerType;

    private Playlist playlist;
    /** The track being played; kept apart from the playlist, which a screen may replace. */
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * Decides whether Playing is recorded in the cache as STREAMING or as PLAYING.
     */
    private boolean streaming;
    private boolean cacheStatusUpdates;
    private MediaPlayer player;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;

    /** A PLAY for a playlist this service does not hold waits here until the playlist is loaded. */
    private String pendingPlaylistId;
    /**
     * pendingIndex and pendingSeekTo belong to the waiting PLAY and count only while
     * pendingPlaylistId is set.
     */
    private int pendingIndex;
    private int pendingSeekTo;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this callback runs, cacheService is null. A track played before then ignores
            // any downloaded file, and no cache status is written for it.
            if (binder instanceof LocalBinder) {
                cacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREV";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isActive() {
        return state != PlaybackState.Stopped;
    }

    /** Whether the current track plays from the network rather than a local file. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The played position in milliseconds, or -1 with no track under way. */
    public int getPosition() {
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
                ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            player.seekTo(position);
            // The broadcast carries the requested position at once, without waiting for the player
            // to finish seeking.
            broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, not kept for the next playlist.
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** With updates on, the track's state and played position are written into the audio cache. */
    public void setCacheStatusUpdates(boolean cacheStatusUpdates) {
        this.cacheStatusUpdates = cacheStatusUpdates;
    }

    public String getNowPlayingText() {
        return currentItem != null && currentItem.title != null && currentItem.title.length() > 0
                ? currentItem.title : getString(R.string.no_track);
    }

    /**
     * A playlist manager loaded a playlist. The running service takes it up if it plays the
     * playlist with the same id, or if a PLAY waits for it.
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
                if (service == null || newPlaylist == null) {
                    return;
                }
                // A waiting PLAY takes precedence: the loaded playlist replaces the current one
                // outright, and play starts at the stored index and position, not at the
                // playlist's own place.
                if (newPlaylist.id != null && newPlaylist.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = newPlaylist;
                    service.play(service.pendingIndex, service.pendingSeekTo);
                    return;
                }
                Playlist old = service.playlist;
                // Only a different object that Playlist.isSameAs matches with the current playlist
                // is taken up; the same object is already in place, and any other playlist is
                // ignored.
                if (!newPlaylist.isSameAs(old) || newPlaylist == old) {
                    return;
                }
                // The index is found by uri because the new list may order its tracks differently;
                // with no current track it is set to -1.
                newPlaylist.setCurrentIndex(service.currentItem != null ? newPlaylist.indexOf(service.currentItem.uri) : -1);
                newPlaylist.repeatMode = old.repeatMode;
                newPlaylist.shuffleMode = old.shuffleMode;
                // playbackState is copied so rows that read the new list show the current state
                // without waiting for the next setState.
                newPlaylist.playbackState = old.playbackState;
                service.playlist = newPlaylist;
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on, so earlier versions skip creating
        // one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
        // BIND_AUTO_CREATE starts the cache service if it is not already running.
        bindService(new Intent("com.ixnetra.oraisomulih.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // stop writes the last position through cacheService, so it must run before unbinding.
        stop();
        unbindService(cacheConnection);
        // A newer instance may already have taken the field, so it is cleared only while it still
        // points to this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder wrapping this service, the same form that
        // cacheConnection unwraps.
        return new LocalBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            // Missing extras keep the previous player type and, for the index, the playlist's
            // current place (0 without a playlist), so a bare PLAY resumes or restarts the current
            // track.
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            int seekTo = intent.getIntExtra(EXTRA_PREFIX + "SEEK_TO", 0);
            String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
            // Loading happens only when an id is given, differs from the held playlist and comes
            // with a load intent. Otherwise the held playlist is played, even for a different id
            // sent without a load intent.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id)) && loadIntent != null) {
                // The playlist is loaded first; adopt() plays once the manager hands it over.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                pendingSeekTo = seekTo;
                try {
                    // send() runs the caller's prepared intent; the playlist comes back later
                    // through onPlaylistLoaded.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                    sendError(getString(R.string.error_no_playlist));
                }
            } else {
                play(index, seekTo);
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            // previous() and next() are expected to move the playlist's index; play starts that
            // track from 0, and only when they answer true. NEXT passes MANUAL, while a finished
            // track passes COMPLETED.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex(), 0);
            }
        } else if (getNextAction().equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // START_NOT_STICKY means the system does not recreate the service with a null intent after
        // killing the process.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index (the first track for an invalid one) from seekTo milliseconds.
     */
    private void play(int index, final int seekTo) {
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An invalid index, such as a stale TRACK_INDEX after the playlist changed, starts the
            // first track.
            index = 0;
        }
        // The existing player is restarted without preparing again only when it is paused, the
        // index is current and that index still holds the paused track.
        if (state == PlaybackState.Paused && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        if (player != null) {
            // currentItem still refers to the track being left, so its position is saved as
            // STOPPED before the old player goes.
            writeCacheStatus(CacheItem.CacheState.STOPPED, player.getCurrentPosition());
        }
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            // Sources are tried in order: a downloaded file that still exists, then an asset, then
            // the uri itself. A cache entry whose file is gone falls back to the asset or the
            // network.
            String cachedPath = cacheService != null && cacheService.isDownloaded(currentItem.uri)
                    ? cacheService.getPath(currentItem.uri) : null;
            if (cachedPath != null && new File(cachedPath).exists()) {
                streaming = false;
                player.setDataSource(cachedPath);
            } else if (currentItem.isAsset()) {
                streaming = false;
                // Asset uris are relative to the playlist's folder: folder "audio" and uri "a.mp3"
                // open "audio/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + currentItem.uri : currentItem.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The descriptor is closed once the player holds its data source.
                afd.close();
            } else {
                streaming = true;
                player.setDataSource(currentItem.uri);
            }
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            sendError(getString(R.string.error_unable_to_play, currentItem.uri));
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // A seekTo of 0 skips the seek, so a fresh track starts at the beginning.
                if (seekTo > 0) {
                    mp.seekTo(seekTo);
                }
                mp.start();
                setState(PlaybackState.Playing);
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A finished track is stored at position 0, so playing it again starts from the
                // beginning. The old player is released before the next track builds a new one.
                writeCacheStatus(CacheItem.CacheState.STOPPED, 0);
                releasePlayer();
                // Reads the service's playlist at completion time, which adopt may have swapped,
                // so advancing follows the newest list.
                if (playlist.next(Playlist.AdvanceReason.COMPLETED)) {
                    play(playlist.getCurrentIndex(), 0);
                } else {
                    stop();
                }
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The uri is read before stop, which releases the player. Returning true marks the
                // error as handled, so MediaPlayer does not follow it with a completion callback.
                String uri = currentItem.uri;
                stop();
                sendError(getString(R.string.error_unable_to_play, uri));
                return true;
            }
        });
        player.prepareAsync();
        // Preparing is reported at once; Playing follows from onPrepared.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED").putExtra(EXTRA_PREFIX + "TRACK_INDEX", index));
        broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "TEXT", getNowPlayingText()));
        // Each play raises or refreshes the foreground notification under the same id; stop
        // removes it.
        startForeground(R.id.audio_player_notification, buildNotification());
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            // Only a playing player is paused, so PAUSE while Preparing or Stopped does nothing.
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            writeCacheStatus(CacheItem.CacheState.STOPPED, player.getCurrentPosition());
            releasePlayer();
        }
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        // stopForeground(true) also removes the notification, and runs even when nothing was
        // playing.
        stopForeground(true);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The new state goes to the playlist (the rows read it), the audio cache and the screens.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Playing leaves the stored position unchanged (-1), while Paused stores where
            // playback halted so a row can resume from it.
            writeCacheStatus(streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING, -1);
        } else if (newState == PlaybackState.Paused) {
            writeCacheStatus(CacheItem.CacheState.PAUSED, player.getCurrentPosition());
        }
        // The broadcast goes out on every call and carries the player type, so a screen can tell
        // whether the change concerns its own player.
        broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
                .putExtra(EXTRA_PREFIX + "STATE", newState.name())
                .putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType));
    }

    /**
     * A position of -1 leaves the stored position as it is.
     */
    private void writeCacheStatus(CacheItem.CacheState status, int position) {
        // Nothing is written unless a screen turned updates on and the cache service is bound.
        if (cacheStatusUpdates && cacheService != null && currentItem != null) {
            if (position >= 0) {
                cacheService.setProgress(currentItem.uri, position, status);
            } else {
                cacheService.setStatus(currentItem.uri, status);
            }
        }
    }

    private void sendError(String message) {
        broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
    }

    private void broadcast(Intent intent) {
        // Every category on the intent must match, so receivers' filters have to list
        // CATEGORY_DEFAULT.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A tap on the notification opens the track's screen, when the playlist names one.
     */
    private Notification buildNotification() {
        // playlist is non-null here because only play builds the notification, and only after its
        // null check.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist.title)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOnlyAlertOnce(true)
                .setOngoing(true);
        if (playlist.itemClassName != null) {
            // The extra key is the bare "TRACK_INDEX", not the prefixed form used for this
            // service's own extras.
            Intent open = new Intent().setClassName(this, playlist.itemClassName)
                    .putExtra("TRACK_INDEX", playlist.getCurrentIndex());
            // PendingIntents that differ only in their extras are matched by request code, so the
            // extra alone does not tell them apart; the code comes from RequestCodes.next.
            builder.setContentIntent(PendingIntent.getActivity(this, RequestCodes.next(), open, 0));
        }
        return builder.build();
    }
}
