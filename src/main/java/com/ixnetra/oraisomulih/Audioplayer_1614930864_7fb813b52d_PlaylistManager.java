/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each result as a local broadcast. Progress is kept in two places:
 * the status field, and a LoadStatus name in private shared preferences that other components read
 * through readStatus and the is... helpers. LOAD reads a file through a PlaylistLoader and stores
 * the result in the static currentPlaylist. EXPAND builds a new playlist from currentPlaylist plus
 * string-array resources and replaces it. SAVE writes currentPlaylist to a file. CANCEL is acted
 * on at once on the main thread, by marking the flag, loader and expander that the worker checks.
 */
package com.ixnetra.oraisomulih;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614930864_7fb813b52d_PlaylistManager extends IntentService {
    /**
     * Builds an explicit LOAD intent for this service; its max age of 0 makes loadPlaylist accept
     * the file however old it is.
     */
    static Intent createLoadIntent(Context ctx, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Audioplayer_1614930864_7fb813b52d_PlaylistManager.class);
        intent.putExtra(extra.FILENAME, filename);
        intent.putExtra(extra.MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns the status last persisted by setStatus, or UNKNOWN when none has been written yet.
     */
    static LoadStatus readStatus(ContextWrapper ctxWrapper) {
        LoadStatus loadStatus = LoadStatus.UNKNOWN;
        SharedPreferences prefs = ctxWrapper.getSharedPreferences("com.ixnetra.oraisomulih.Audioplayer_1614930864_7fb813b52d.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if(prefs.contains("STATUS"))
                loadStatus = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
        }
        return loadStatus;
    }
    /**
     * Prefix for actions and broadcast names only; the keys in extra use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.ixnetra.oraisomulih.Audioplayer_1614930864_7fb813b52d" + ".PlaylistManager.";
    }
    /**
     * Static, so it outlives the service instance that set it and can be read through
     * getCurrentPlaylist. LOAD, EXPAND and setCurrentPlaylist write it; EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread.
     */
    private volatile Playlist.PlaylistLoader fileStore;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by CANCEL on the main thread; the worker checks it after a load and before an expansion.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the persisted status; its name is sent in NOT_LOADED and ERROR broadcasts.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audioplayer_1614930864_7fb813b52d_PlaylistManager() {
        super("Audioplayer_1614930864_7fb813b52d_PlaylistManager");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // CANCEL is handled here rather than in the queue, because the worker may still be
            // busy with the very intent it must stop.
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (fileStore != null)
                    fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // CANCEL is still queued by the superclass, but onHandleIntent has no branch for it, so
        // there it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write is not cut off; a load or expansion is
        // cancelled.
        if ( status != LoadStatus.SAVING ) {
            if ( fileStore != null && ( fileStore.isRunning() || fileStore.isPending() ) ) {
                fileStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Resources r;
            Intent broadcast;
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(extra.FILENAME);
                // One day (86,400,000 ms) is used only when the extra is missing; createLoadIntent
                // always sends 0.
                final long maxAge = intent.getLongExtra(extra.MAX_AGE_MILLISECS, 1000*60*60*24);
                if ( filename == null || "".equals(filename) ) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is tested before the null check because a cancelled load also
                    // returns null and must be reported as CANCELLED_LOADING, not NOT_LOADED.
                    if (cancelled || ( fileStore != null && fileStore.isCancelled() ) || ( expander != null && expander.isCancelled() )) {
                        setStatus(LoadStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(extra.FILENAME, filename);
                        broadcast.putExtra(extra.PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else {
                        // Here status is NOT_FOUND, STALE or ERROR_LOADING, or still LOADING when
                        // the loader reported failure, since loadPlaylist returns before setting a
                        // status in that case.
                        broadcast = new Intent();
                        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(extra.STATUS, status.name());
                        broadcast.putExtra(extra.FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                Playlist newPlaylist = null;
                // The static field is read once, so the whole expansion uses one source even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if ( sourcePlaylist != null ) {
                    final String sourceId = sourcePlaylist.id;
                    // Each resource ID is 0 when its extra is absent.
                    final int filesResourceId = intent.getIntExtra(extra.FILES_RES_ID, 0);
                    final int titlesResourceId = intent.getIntExtra(extra.TITLES_RES_ID, 0);
                    final int descrResourceId = intent.getIntExtra(extra.DESCRIPTIONS_RES_ID, 0);
                    final int typesResourceId = intent.getIntExtra(extra.TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(extra.FILENAME);
                    // An empty filename turns saving off; a null one passes this test, but
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    boolean saveOnExpand = !"".equals(filename) && intent.getBooleanExtra(extra.SAVE_AFTER_EXPANDING, false);
                    if ( cancelled ) {
                        setStatus( LoadStatus.CANCELLED_EXPANDING );
                        broadcastError( null, sourcePlaylist.id );
                        return;
                    }
                    else if ( sourcePlaylist != null && ( r = getResources() ) != null ) {
                        // Stored in the field before any work, so a CANCEL arriving on the main
                        // thread can reach it.
                        expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            String files[] = null, titles[] = null, descriptions[] = null, typestrings[] = null;
                            files = r.getStringArray(filesResourceId);
                            titles = r.getStringArray(titlesResourceId);
                            descriptions = r.getStringArray(descrResourceId);
                            typestrings = r.getStringArray(typesResourceId);
                            Playlist.PlaylistExpander exp = this.expander;
                            exp.description = sourcePlaylist.description;
                            exp.author = sourcePlaylist.author;
                            exp.artwork = sourcePlaylist.artwork;
                            exp.genre = sourcePlaylist.genre;
                            exp.storagePath = sourcePlaylist.folder;
                            exp.itemClassName = sourcePlaylist.itemClassName;
                            newPlaylist = exp.addTracks(files, titles, descriptions, typestrings).build();
                        }
                    }
                    // Tested before newPlaylist, so a cancelled expansion is reported as cancelled
                    // even if build still returned a playlist.
                    if (expander != null && expander.isCancelled() ) {
                        setStatus( LoadStatus.CANCELLED_EXPANDING );
                        broadcastError( null, sourceId );
                    }
                    else if ( newPlaylist != null ) {
                        setStatus( LoadStatus.EXPANDED );
                        // AudioService is passed the expanded playlist, to take up in place of the source.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source, so a later SAVE writes
                            // it.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(extra.PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // Saving comes after the EXPANDED broadcast, so status moves on from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if ( saveOnExpand )
                            savePlaylist( newPlaylist, filename );
                    }
                    else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        broadcastError( null, sourceId );
                    }
                }
                else {
                    // There is no current playlist to expand, so the error carries no playlist ID.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError( null, null );
                }
            }
            else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus( LoadStatus.SAVING );
                // Writes whatever currentPlaylist holds; a null playlist or a missing filename
                // ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(extra.FILENAME));
            }
        }
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough; otherwise it returns null
     * and sets the reason as status. The early return on cancel or failure sets no status at all.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        fileStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        LoadStatus newStatus = null;
        if (fileStore != null) {
            try {
                // The age is measured from the moment the load began.
                final long now = System.currentTimeMillis();
                fileStore.load(this, filename);
                if ( fileStore.isCancelled() || fileStore.isFailed() ) {
                    return null;
                }
                // With maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds
                // maxAge and the file is STALE; a timestamp in the future gives a negative age and
                // is also STALE.
                final long age = now - fileStore.timestamp;
                // a maxAge of 0 or less accepts a file of any age
                if ( maxAge > 0 && ( age < 0 || age > maxAge ) ) {
                    newStatus = LoadStatus.STALE;
                }
                else {
                    playlist = fileStore.createPlaylist(this);
                    newStatus = LoadStatus.FRESH;
                    // Only a fresh playlist is handed to AudioService; a stale file yields null.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch(FileNotFoundException fnfe) {
                newStatus = LoadStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                newStatus = LoadStatus.ERROR_LOADING;
            }
            if ( newStatus != null )
                setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * commit writes synchronously, so readStatus in another component sees the new value as soon
     * as this returns.
     */
    private void setStatus(LoadStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void saveStatus(String key, LoadStatus newValue) {
        SharedPreferences prefs = getSharedPreferences( "com.ixnetra.oraisomulih.Audioplayer_1614930864_7fb813b52d.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, newValue.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell which operation failed by the STATUS extra; filename and playlist ID are
     * added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(extra.STATUS, status.name());
        if ( filename != null )
            broadcast.putExtra(extra.FILENAME, filename);
        if ( playlistId != null )
            broadcast.putExtra(extra.PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Replaces fileStore with a loader that wraps the playlist. The SAVING status set first keeps
     * onDestroy from cancelling it. Rejected input and an IOException both fall through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus( LoadStatus.SAVING );
            fileStore = new Playlist.PlaylistLoader(playlist);
            if ( fileStore == null )
                return;
            try {
                fileStore.save(this, filename);
                setStatus(LoadStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra( extra.FILENAME, filename );
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Keys for intent and broadcast extras, shared by senders and receivers of this service's
     * messages.
     */
    public static final class extra {
        public static final String FILENAME = "com.ixnetra.oraisomulih.PlaylistManager.extra.FILENAME";
        public static final String STATUS = "com.ixnetra.oraisomulih.PlaylistManager.extra.STATUS";
        public static final String MAX_AGE_MILLISECS = "com.ixnetra.oraisomulih.PlaylistManager.extra.MAX_AGE_MILLISECS";
        public static final String FILES_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String PLAYLIST_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.PLAYLIST_ID";
        public static final String SAVE_AFTER_EXPANDING = "com.ixnetra.oraisomulih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they answer even while the service is not
     * running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == LoadStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        LoadStatus s = readStatus( ctx );
        return s == LoadStatus.LOADING || s == LoadStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        LoadStatus s = readStatus( ctx );
        return s == LoadStatus.SAVING || s == LoadStatus.EXPANDING;
    }
}
