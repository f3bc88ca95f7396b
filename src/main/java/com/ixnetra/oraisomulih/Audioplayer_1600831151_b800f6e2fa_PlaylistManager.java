/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome as a local broadcast. onHandleIntent dispatches on
 * the action. LOAD reads a file through Playlist.PlaylistLoader and stores the result in the
 * static currentPlaylist. EXPAND builds a larger playlist from currentPlaylist plus string-array
 * resources and can chain into a save, and SAVE writes currentPlaylist out. Every status change is
 * kept in a volatile field and committed to SharedPreferences, so the static isLoading,
 * isExpanding and isSaving checks can read it from other components. CANCEL is acted on in
 * onStartCommand on the main thread, where it marks the running loader or expander cancelled.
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

/**
 *         An {@link IntentService} subclass for loading, expanding and saving a {@link Playlist} in
 *         background.
 */
public class Audioplayer_1600831151_b800f6e2fa_PlaylistManager extends IntentService {

	/**
	 * {@link Intent} action to load a playlist into a {@link Playlist} object. The playlist's file name is passed
	 * via {@link #EXTRA_FILENAME} and the maximum allowed age of the playlist file is set by
	 * {@link #EXTRA_MAX_AGE}. If the maximum age is exceeded, the playlist is not loaded. The result of the
	 * loading is broadcasted with the actions {@link #BROADCAST_ACTION_PLAYLIST_LOADED} or
	 * {@link #BROADCAST_ACTION_PLAYLIST_NOT_LOADED}.
	 */
	private static final String ACTION_LOAD = "com.ixnetra.oraisomulih.Audioplayer_1600831151_b800f6e2fa.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.ixnetra.oraisomulih.Audioplayer_1600831151_b800f6e2fa.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.ixnetra.oraisomulih.Audioplayer_1600831151_b800f6e2fa.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.ixnetra.oraisomulih.Audioplayer_1600831151_b800f6e2fa.PlaylistManager.action.CANCEL";

	/**
	 * Broadcasts go through LocalBroadcastManager, so only receivers registered in this app
	 * process get them; every one carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.ixnetra.oraisomulih.Audioplayer_1600831151_b800f6e2fa.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.ixnetra.oraisomulih.Audioplayer_1600831151_b800f6e2fa.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.ixnetra.oraisomulih.Audioplayer_1600831151_b800f6e2fa.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.ixnetra.oraisomulih.Audioplayer_1600831151_b800f6e2fa.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_ERROR = "com.ixnetra.oraisomulih.Audioplayer_1600831151_b800f6e2fa.PlaylistManager.broadcast.ERROR";

	/**
	 * Extra keys are shared by incoming intents and outgoing broadcasts; EXTRA_STATUS holds a
	 * LoadStatus name, not an ordinal.
	 */
	private static final String EXTRA_FILENAME = "com.ixnetra.oraisomulih.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.ixnetra.oraisomulih.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.ixnetra.oraisomulih.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixnetra.oraisomulih.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixnetra.oraisomulih.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * This preferences file holds only the last status, stored under PREF_STATUS.
	 */
	private static final String PREFS_NAME = "com.ixnetra.oraisomulih.Audioplayer_1600831151_b800f6e2fa.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Builds a LOAD intent with max age 0, which turns off the age check in loadPlaylist, so a
	 * file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audioplayer_1600831151_b800f6e2fa_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);

		return intent;
	}

	/**
	 * Static, so the playlist outlives this service instance and is the input for later EXPAND and
	 * SAVE intents and for getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * uses these fields on the worker thread; loader is also reused as the saver in savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audioplayer_1600831151_b800f6e2fa_PlaylistManager() {
        super("Audioplayer_1600831151_b800f6e2fa_PlaylistManager");
    }

	/**
	 * Returns the loaded playlist, or null on cancel, failure, stale or missing file, or
	 * IOException; every null path except cancel or failure sets a status the caller puts in its
	 * broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

		this.loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before load(), so the loading duration does not add to the
				// measured age.
				long now = System.currentTimeMillis();

				loader.load(this, filename);
				if (loader.isCancelled() || loader.isFailed())
					// Loading did not complete, stop
					return null;

				long age = now - loader.timestamp;
				// A maxAge of 0 or less skips the check, and a negative age (timestamp in the
				// future) counts as stale. Example: maxAge 86,400,000 and a timestamp 90,000,000
				// ms before now give age 90,000,000, which is over the limit, so STALE and null.
				if (maxAge > 0 && (age < 0 || age > maxAge)) {
					// Max age exceeded, set status and stop
					setStatus(LoadStatus.STALE);
					return null;
				}

				playlist = loader.createPlaylist(this);
				setStatus(LoadStatus.FRESH);

				// AudioService is notified before the caller stores currentPlaylist and sends the
				// LOADED broadcast.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException ex) {
				setStatus(LoadStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(LoadStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Reads the status committed by persistStatus and returns UNKNOWN when none is stored; valueOf
	 * throws IllegalArgumentException if the stored string is not a LoadStatus name.
	 */
	static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus status = LoadStatus.UNKNOWN;

		SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			String statusString = sp.getString(PREF_STATUS,
					LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(statusString);
		}

		return status;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, since an expand can end in a
	 * save.
	 */
	static boolean isLoading(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		LoadStatus status = readStatus(context);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	public static String getPrefix() {
		return "com.ixnetra.oraisomulih.Audioplayer_1600831151_b800f6e2fa.PlaylistManager.";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, loader holds the saver built in savePlaylist, so it is left running
		// instead of being marked cancelled.
		if (status != LoadStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				// Cancel running playlist loading
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			// Cancel running playlist expansion
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(LoadStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With the extra absent, the default max age is 1000 * 24 * 3600 = 86,400,000 ms,
				// one day; createLoadIntent always sets it to 0 instead.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 1000 * 24 * 3600);

				if (filename == null || "".equals(filename)) {
					setStatus(LoadStatus.ERROR_LOADING);
					broadcastError(filename, null);

					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked first, so a cancel arriving during load reports
				// CANCELLED_LOADING even when a playlist was produced, and currentPlaylist is then
				// not replaced.
				if (cancelled
						|| loader != null && loader.isCancelled()
						|| expander != null && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						// Playlist loaded
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Replace the current playlist
						currentPlaylist = playlist;

						// Supply filename and PlaylistID in extras
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// The NOT_LOADED broadcast carries the status left by loadPlaylist, such as
					// STALE or NOT_FOUND, so receivers can tell why nothing was loaded.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPAND needs a playlist from an earlier LOAD or setCurrentPlaylist; without one
				// it fails at once with ERROR_EXPANDING and no playlist id.
				setStatus(LoadStatus.EXPANDING);

				String expandedId = null;	// Identifier for playlist to be expanded
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					expandedId = sourcePlaylist.id;
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					
					return;
				}

				// Each resource id defaults to 0 when its extra is missing, and getStringArray
				// then throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean save = false;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename also passes the empty-string test, so with the save flag set the
				// later savePlaylist call ends in ERROR_SAVING.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
						false)) {
					save = true;
				}

				Playlist playlist = null;
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
					return;
				} else if (sourcePlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (this.expander != null) {
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
	
							// The expander gets the source id and title in its constructor, and
							// the remaining metadata is copied here, so the expanded playlist
							// keeps the source identity.
							Playlist.PlaylistExpander currentExpander = this.expander;
							currentExpander.author = sourcePlaylist.author;
							currentExpander.genre = sourcePlaylist.genre;
							currentExpander.album = sourcePlaylist.album;
							currentExpander.artwork = sourcePlaylist.artwork;
							currentExpander.storagePath = sourcePlaylist.folder;
							currentExpander.itemClassName = sourcePlaylist.itemClassName;
							playlist = currentExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// Checked after build() returns, because cancel() may be called from the main
				// thread while it runs.
				if (expander != null && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedId);
					return;
				} else if (playlist != null) {
					setStatus(LoadStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlist);
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, expandedId);
					
					return;
				}
				
				// currentPlaylist is replaced and EXPANDED is broadcast before any save, so
				// listeners see the new playlist even if saving then fails.
				if (playlist != null) {
					// Playlist expanded
					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Replace the current playlist
					currentPlaylist = playlist;

					// Supply PlaylistID in extras
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					broadcastManager.sendBroadcast(expandedIntent);
				}

				if (save) {
					// save expanded playlist to file
					savePlaylist(playlist, filename);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this point; a null playlist or an empty
				// filename ends as ERROR_SAVING.
				setStatus(LoadStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	/**
	 * Method cares about saving the supplied playlist to file.
	 * @param playlist The playlist object to be saved.
	 * @param filename The name of the playlist file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or filename leads to ERROR_SAVING and an error broadcast rather than
		// an exception.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(LoadStatus.SAVING);

			// Putting the saver in loader while status is SAVING lets onDestroy skip cancelling
			// it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}

			// Save new playlist
			try {
				loader.save(this, filename);

				setStatus(LoadStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();

				setStatus(LoadStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		} else {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * The field is set before persisting, so a broadcast sent right after uses the new status, and
	 * static readers in other components see it through the preferences.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;

		persistStatus(PREF_STATUS, status);
	}

	/**
	 * Broadcasts the action {@link #BROADCAST_ACTION_PLAYLIST_SAVED}
	 * 
	 * @param filename
	 */
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void persistStatus(String name, LoadStatus status) {
		// Save status name in SharedPreferences
		SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(name, status.name());
				// commit() writes synchronously, so a readStatus call made after setStatus returns
				// sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Error broadcasts always carry the current status name; filename and playlist id are added
	 * only when non-null, so receivers must handle either being absent.
	 */
	private void broadcastError(String filename, String expandedId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (expandedId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared in this instance, so any later LOAD or EXPAND it
				// handles ends as cancelled.
				cancelled = true;
				
				if (loader != null) {
					// Cancel running playlist loading
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null) {
					// Cancel running playlist expansion
					expander.cancel();
				}

				stopSelf();
			}
		}

		// super still queues the CANCEL intent, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Returns the current {@link Playlist} object or null, if no playlist has been set by now.
	 * @return
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Replaces the shared playlist directly, with no broadcast and no status change.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
}
