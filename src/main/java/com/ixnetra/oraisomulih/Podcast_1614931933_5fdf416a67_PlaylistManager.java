/*
 * Runs playlist work one request at a time on an IntentService worker thread: load reads a stored
 * playlist file, expand builds a larger playlist from the current one plus four string-array
 * resources, and save writes the current playlist to a file. Each stage records its progress
 * through setStatus, in a volatile field and in private SharedPreferences, and ends with a local
 * broadcast naming the outcome. A successful load or expand replaces the static current playlist,
 * which later expand and save requests read, so a playlist must be current before them. Cancel
 * requests are handled in onStartCommand on the main thread, where they flag the running loader or
 * expander.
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

public class Podcast_1614931933_5fdf416a67_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate; every broadcast helper uses it, so they all rely on onCreate having run
	 * first.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Serves as the base of every action and broadcast name and as the SharedPreferences file that
	 * holds the status, so the static queries and the running service read the same store.
	 */
	private static final String ACTIVITY_NAME =
	"com.ixnetra.oraisomulih.Podcast_1614931933_5fdf416a67.PlaylistManager";
	private static final String
	ACTION_PREFIX = ACTIVITY_NAME + ".";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Extra keys use their own fixed prefix, not ACTION_PREFIX, so senders and receivers must use
	 * these exact strings.
	 */
	private static final String EXTRA_FILENAME = "com.ixnetra.oraisomulih.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.ixnetra.oraisomulih.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_FILES_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
	"com.ixnetra.oraisomulih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String EXTRA_STATUS = "com.ixnetra.oraisomulih.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
	"com.ixnetra.oraisomulih.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * Mirrors the stored status for this instance; volatile because onDestroy reads it on the main
	 * thread while onHandleIntent writes it on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Set only by a cancel request in onStartCommand and never cleared, so every later load or
	 * expand handled by this same instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Replaced by each load and each save, so that a cancel request or onDestroy can reach the one
	 * in use.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Created by each expand and held for the same reason as loader.
	 */
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so the playlist outlives this service instance; load and expand replace it, and
	 * expand and save read it.
	 */
	private static Playlist currentPlaylist;
	public Podcast_1614931933_5fdf416a67_PlaylistManager() {
		super("Podcast_1614931933_5fdf416a67_PlaylistManager");
	}
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any stored playlist is
	 * accepted; a load intent lacking this extra falls back to 24 hours instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1614931933_5fdf416a67_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}
	/**
	 * Returns the playlist or null. It sets FRESH, STALE, NOT_FOUND or ERROR_LOADING, but a loader
	 * that ends cancelled or failed returns null without touching the status the caller set.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		try {
			if (loader != null) {
				// Taken before the read, so the age is measured from when the request began rather
				// than after a slow load.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed()) {
					return playlist;
				}
				// Age of the stored playlist; a non-positive maxAge accepts any age
				long age = startTime - loader.timestamp;
				// Example: maxAge 86400000 and a playlist stored 25 h earlier gives an age of
				// 90000000, so the status is STALE. A negative age, meaning a stored time later
				// than now, is also stale.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					setStatus(LoadStatus.STALE);
					return playlist;
				}
				// Built only after the age check passes, and AudioService is told of it before
				// onHandleIntent sends the loaded broadcast.
				playlist = loader.createPlaylist(this);
				setStatus(LoadStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
			}
		}
		catch (FileNotFoundException e) {
			setStatus(LoadStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return playlist;
	}
	/**
	 * Reads the persisted status, so callers without the service instance can check progress;
	 * gives UNKNOWN when nothing is stored. The stored text must be a LoadStatus name, as
	 * writeStatus writes it, since valueOf throws on anything else.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast. Otherwise a loader wrapping the playlist becomes the current loader, and the
	 * result is SAVED with a saved broadcast, or ERROR_SAVING with an error broadcast on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(LoadStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
			setStatus(LoadStatus.SAVED);
			broadcastSaved(filename);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(LoadStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	/**
	 * Every status change goes through here, which keeps the field and the stored copy equal.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}
	private void broadcastSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	private void writeStatus(String key, LoadStatus status) {
		SharedPreferences prefs = getSharedPreferences(ACTIVITY_NAME, MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor prefsEditor = prefs.edit();
		if (prefsEditor == null) return;
		prefsEditor.putString(key, status.name());
		// commit writes synchronously, so the stored status is in place before the worker moves on
		// and before any broadcast that follows.
		prefsEditor.commit();
	}
	/**
	 * The broadcast carries the current status name so receivers can tell which stage failed and
	 * how; filename and playlist id are added only when given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
		broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == LoadStatus.EXPANDING);
	}
	/**
	 * EXPANDING counts as loading here and, with SAVING, as busy in isBusy, while LOADING alone is
	 * not busy.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return ((status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING));
	}
	static boolean isBusy(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return ((status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING));
	}
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A loader still running or pending is marked cancelled unless a save is under way, which
		// leaves a save to finish; a running or pending expander is cancelled in every case.
		if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		expander.cancel();
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents arrive here one at a time, in order, on the worker thread; a null intent is
		// ignored.
		if (intent == null) return;
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(LoadStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a stored playlist older than 86400000 ms, that is 24 hours, is
			// rejected as stale.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
			// A missing or empty filename ends the load with ERROR_LOADING before any file access.
			if ((filename == null) || "".equals(filename)) {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Cancellation is checked after the load whatever its result, so CANCELLED_LOADING
			// overrides FRESH, STALE or NOT_FOUND.
			if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The current playlist is replaced before the broadcast goes out, so receivers
					// that call getCurrentPlaylist see the new one.
					setCurrentPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// This broadcast carries the status loadPlaylist left: STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING when the loader failed.
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(LoadStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			// Expansion works from the current playlist; with none it ends at once with
			// ERROR_EXPANDING.
			if (playlist == null) {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// Each of the four ids must name a string-array resource, since with the default 0
			// getStringArray throws.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId =
			intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Only the empty string is excluded here, so a null filename passes and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding =
			(!"".equals(filename) &&
			intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The expander takes the current playlist's id and title, and the lines below
					// copy its other metadata, with folder becoming storagePath.
					expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						String[] mediaFiles = resources.getStringArray(filesResId);
						String[] mediaTitles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						expander.author = playlist.author;
						expander.genre = playlist.genre;
						expander.description = playlist.description;
						expander.language = playlist.language;
						expander.storagePath = playlist.folder;
						expander.itemClassName = playlist.itemClassName;
						expandedPlaylist =
						expander.addTracks(mediaFiles, mediaTitles, descriptions, trackTypes).build();
					}
				}
			}
			// A cancel that reached the expander during addTracks or build overrides any result.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(LoadStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				// Order here: status EXPANDED, AudioService told, current playlist replaced,
				// broadcast sent, then the optional save, whose SAVED or ERROR_SAVING status
				// overwrites EXPANDED.
				setStatus(LoadStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			// Saves whatever playlist is current; with none, savePlaylist reports ERROR_SAVING.
			setStatus(LoadStatus.SAVING);
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// The cancel work was already done in onStartCommand, so nothing is left to do here.
			return;
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread when the intent arrives, before queued work reaches it, so it
		// can flag a loader or expander that onHandleIntent is still running.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
