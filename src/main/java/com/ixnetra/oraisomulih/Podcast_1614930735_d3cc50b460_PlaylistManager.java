/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in a process-wide static playlist, and reports outcomes as local broadcasts.
 * onHandleIntent dispatches on the action. LOAD reads a saved playlist through PlaylistLoader and
 * accepts it only if it is young enough. EXPAND builds a new playlist from the current one plus
 * string-array resources through PlaylistExpander, and can then save it. SAVE writes the current
 * playlist out. Each step records a LoadStatus both in a field and in SharedPreferences, which the
 * static status queries read, and CANCEL is acted on in onStartCommand on the main thread.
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

public class Podcast_1614930735_d3cc50b460_PlaylistManager extends IntentService 
{
	/**
	 * All action strings extend this prefix; getActionPrefix returns it with a trailing dot, so
	 * getActionPrefix() + "action.LOAD" equals ACTION_LOAD.
	 */
	static final String ACTION_PREFIX = "com.ixnetra.oraisomulih.Podcast_1614930735_d3cc50b460" + '.' + "PlaylistManager";

	static final String ACTION_LOAD = ACTION_PREFIX + '.' + "action.LOAD";
	static final String ACTION_SAVE = ACTION_PREFIX + '.' + "action.SAVE";
	static final String ACTION_EXPAND = ACTION_PREFIX + '.' + "action.EXPAND";
	static final String ACTION_CANCEL = ACTION_PREFIX + '.' + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = ACTION_PREFIX +  '.' + "broadcast";
	
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + '.' + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + '.' + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + '.' + "PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + '.' + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + '.' + "ERROR";
	
	static final String EXTRA_PREFIX = "com.ixnetra.oraisomulih" + '.' + "PlaylistManager" + '.' + "extra";
	
	private static final String EXTRA_STATUS = EXTRA_PREFIX + '.' + "STATUS";
	
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + '.' + "PLAYLIST_ID";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + '.' + "FILENAME";
	
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + '.' + "MAX_AGE_MILLISECS";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + '.' + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + '.' + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + '.' + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + '.' + "TRACK_TYPES_RES_ID";
	
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + '.' + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Preferences file shared by updateStatus on the worker thread and by the static readStatus
	 * callers in other components.
	 */
	private static final String PREFS_FILENAME = ACTION_PREFIX;

	private static final String PREFS_KEY_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so the playlist outlives this service instance and is visible through
	 * getCurrentPlaylist; LOAD and EXPAND replace it only when they succeed.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by ACTION_CANCEL, so for the rest of this instance a LOAD ends in
	 * CANCELLED_LOADING, and an EXPAND with a current playlist ends in CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	@SuppressWarnings("deprecation")
	public Podcast_1614930735_d3cc50b460_PlaylistManager() 
	{
		// The name given to IntentService names its worker thread.
		super(Podcast_1614930735_d3cc50b460_PlaylistManager.class.getSimpleName());
	}
	
	static Intent createLoadIntent(final Context context, final String filename)
	{
		// A zero maximum age makes loadPlaylist accept the saved playlist however old it is,
		// unlike the one-day default onHandleIntent uses when the extra is absent.
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1614930735_d3cc50b460_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns the loaded playlist, or null when the load is cancelled, fails, finds no file, hits
	 * an IOException or finds the data too old. The status it leaves behind is FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING, or LOADING unchanged after a cancel or failure, and that status
	 * is what the NOT_LOADED broadcast reports.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) 
	{
    	Playlist playlist = null;
    	
        loader = new Playlist.PlaylistLoader();
    	
    	if (loader != null)
    	{
        	try
        	{
        		// The clock is read before loading, so the age is measured from the start of the
        		// load.
        		final long nowMillis = System.currentTimeMillis();
	        	loader.load(this, filename);
	        	if (!loader.isCancelled() && !loader.isFailed())
	        	{	        	
	        		// a non-positive maximum age accepts a playlist of any age
	        		final long ageMillis = nowMillis - loader.timestamp;
	        		// Example: a maximum of 86400000 and a timestamp 3600000 ms old give an age of
	        		// 3600000, which is accepted; a timestamp in the future gives a negative age,
	        		// which is rejected unless the maximum is zero or less.
	        		if ((maxAgeMillisecs <= 0) || ((ageMillis >= 0) && (ageMillis <= maxAgeMillisecs)))
	        		{
		        		playlist = loader.createPlaylist(this);
		        		updateStatus(LoadStatus.FRESH);
		        		
		        		// AudioService is told before onHandleIntent makes the playlist current
		        		// and broadcasts it.
		        		AudioService.onPlaylistLoaded(playlist);
		        	}
	        		else
	        		{
	        			updateStatus(LoadStatus.STALE);
	        		}
	        	}
        	}
        	catch (final FileNotFoundException e)
        	{
        		// This handler must stay before the IOException one, because a catch for the
        		// subclass placed after its superclass would be unreachable and would not compile.
        		updateStatus(LoadStatus.NOT_FOUND);
        	}
        	catch (final IOException e)
        	{
        		e.printStackTrace();
    			updateStatus(LoadStatus.ERROR_LOADING);
        	}
    	}
    	return playlist;
	}
    
	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored name matches no LoadStatus constant.
	 */
	static LoadStatus readStatus(final ContextWrapper context)
	{
		LoadStatus status = LoadStatus.UNKNOWN;
		
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS))
		{
			final String name = prefs.getString(PREFS_KEY_STATUS, LoadStatus.UNKNOWN.name());
			status = LoadStatus.valueOf(name);
		}
		return status;
	}
	
	public static String getActionPrefix() 
	{
		return ACTION_PREFIX + '.';
	}
	
	static void setCurrentPlaylist(final Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// A null playlist or a null or empty filename is reported as ERROR_SAVING, and the error
		// broadcast carries whatever filename was given.
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			updateStatus(LoadStatus.ERROR_SAVING);
			sendError(filename, null);
		}
		else
		{
			updateStatus(LoadStatus.SAVING);
			
			// Saving reuses the loader field, which is why onDestroy leaves the loader alone while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null)
	    	{
		    	try 
		    	{
		    		loader.save(this, filename);
					// SAVED is stored before the broadcast, so a receiver that calls readStatus
					// sees the final state.
					updateStatus(LoadStatus.SAVED);
					sendPlaylistSaved(filename);
				} 
		    	catch (final IOException e) 
		    	{
					e.printStackTrace();
					updateStatus(LoadStatus.ERROR_SAVING);
					sendError(filename, null);
				}
	    	}
		}
	}
	
	/**
	 * Keeps the field, which sendError and the NOT_LOADED broadcast read, in step with the stored
	 * preference; every status change in this class goes through here.
	 */
	private void updateStatus(final LoadStatus status)
	{
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	private void sendPlaylistSaved(final String filename)
	{
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void saveStatus(final String key, final LoadStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is stored before the worker moves
				// on and readStatus in another component can see it.
				editor.commit();
			}
		}
	}
	
	/**
	 * Error broadcasts always carry the current status name; the filename and the playlist id are
	 * added only when they are non-null, so receivers must treat both as optional.
	 */
	private void sendError(final String filename, final String playlistId)
	{
    	Intent broadcastIntent = new Intent();
    	broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These queries read the stored status rather than the field, so any context can call them
	 * without a reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context)
	{
		return LoadStatus.EXPANDING == readStatus(context);
	}
	
	static boolean isLoadingOrExpanding(final ContextWrapper context)
	{
		final LoadStatus status = readStatus(context);
		return ((LoadStatus.LOADING == status) || (LoadStatus.EXPANDING == status));
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context)
	{
		final LoadStatus status = readStatus(context);
		return ((LoadStatus.SAVING == status) || (LoadStatus.EXPANDING == status));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// The broadcast manager is set here, before any intent reaches onHandleIntent, and every
		// send method relies on it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    @Override
	public void onDestroy() 
    {
    	// A load that is still pending or running is marked cancelled when the service is
    	// destroyed; while the status is SAVING this is skipped, so a save in progress is not
    	// flagged cancelled.
    	if ((status != LoadStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
    	{
    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning()))
    	{
    		expander.cancel();
    	}
		super.onDestroy();
	}
    
    @Override
    protected void onHandleIntent(final Intent workIntent) 
    {
    	if (workIntent != null)
    	{
    		final String action = workIntent.getAction();
    		if (ACTION_LOAD.equals(action))
    		{
    			// LOADING is stored first, so isLoadingOrExpanding reports true while the load
    			// runs.
    			updateStatus(LoadStatus.LOADING);
            	
    			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
    			// defaults to one day
    			final long maxAgeMillisecs = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
    			if (filename == null || "".equals(filename))
        		{
        			updateStatus(LoadStatus.ERROR_LOADING);
        			sendError(filename, null);
        		}
    			else
    			{
    				final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
        			
    				// Cancellation is checked before the result, so a cancel that arrived during
    				// the load gives CANCELLED_LOADING even if a playlist came back.
    				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
        			{
    					updateStatus(LoadStatus.CANCELLED_LOADING);
    					sendError(filename, null);
        			}
        			else if (playlist == null)
        			{
        				Intent broadcastIntent = new Intent();
                    	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status tells receivers why nothing loaded, for example STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
        			}
        			else
        			{
                        if (playlist != null)
                        {
                        	Intent broadcastIntent = new Intent();
                        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            
                            // The playlist becomes current before the LOADED broadcast, so a
                            // receiver that calls getCurrentPlaylist gets it.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
        			}
    			}
    		}
    		else if (ACTION_EXPAND.equals(action))
    		{
    			updateStatus(LoadStatus.EXPANDING);

    			final Playlist sourcePlaylist = getCurrentPlaylist();
    			
    			String playlistId = null;
    			int filesResId = 0;
    	    	int titlesResId = 0;
    	    	int descriptionsResId = 0;
    	    	int trackTypesResId = 0;
    	    	String filename = null;
    	    	boolean saveAfterExpanding = false;
    	    	Playlist playlist = null;
    	    	Resources resources;

    			// Without a current playlist nothing is read from the intent and playlist stays
    			// null, so the request ends as ERROR_EXPANDING with a null playlist id.
    			if (sourcePlaylist != null)
    			{
    				playlistId = sourcePlaylist.id;
    				filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    		    	titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    		    	descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    		    	trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    		    	filename = workIntent.getStringExtra(EXTRA_FILENAME);
    		    	// A save needs the flag and a filename that is not empty; a missing filename
    		    	// still passes this test and then ends in savePlaylist as ERROR_SAVING.
    		    	saveAfterExpanding = (!"".equals(filename)) && (workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

    		    	// A cancel that arrived before expansion starts ends the request here, before
    		    	// anything is built.
    		    	if (cancelled)
    		    	{
    		    		updateStatus(LoadStatus.CANCELLED_EXPANDING);
    		    		sendError(null, playlistId);
    		    		return;
    		    	}
    		    	else
    		    	{
	    				resources = getResources();
	    			
	    		    	if ((sourcePlaylist != null) && (resources != null))
	    		    	{
	    		        	// The new playlist keeps the source id and title, and the metadata
	    		        	// copied below carries over as well, with folder becoming storagePath.
	    		        	expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
	    		        	if (expander != null)
	    		        	{			                
	    			        	// Each of the four resource ids comes from the intent extras and
	    			        	// is 0 when the extra is absent.
	    			        	final String files[] = resources.getStringArray(filesResId);
	    			        	final String titles[] = resources.getStringArray(titlesResId);
	    			        	final String descriptions[] = resources.getStringArray(descriptionsResId);
	    			        	final String trackTypes[] = resources.getStringArray(trackTypesResId);

	    	        			expander.author = sourcePlaylist.author;
	    	    				expander.genre = sourcePlaylist.genre;
	    	    				expander.description = sourcePlaylist.description;
	    	    				expander.artwork = sourcePlaylist.artwork; 
	    	    				expander.storagePath = sourcePlaylist.folder;
	    	    				expander.itemClassName = sourcePlaylist.itemClassName;
	    	    					
	    	    		    	// A cancel that happens while tracks are added or the playlist is
	    	    		    	// built is caught by the isCancelled check below.
	    	    		    	playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
	    		        	}
	    		    	}
    		    	}
    			}
    			// The cancel check comes first, so a cancelled expansion is never published even
    			// if build returned a playlist.
    			if ((sourcePlaylist != null) && (expander != null) && expander.isCancelled())
	    		{
    				updateStatus(LoadStatus.CANCELLED_EXPANDING);
					sendError(null, playlistId);
	    		}
    			else if (playlist != null)
    			{
    				// EXPANDED is stored before the optional save, which then moves the status on
    				// to SAVING, and then to SAVED or ERROR_SAVING.
    				updateStatus(LoadStatus.EXPANDED);
					
					// AudioService gets the expanded playlist, which is published just below.
					AudioService.onPlaylistExpanded(playlist);
					
    		        if (playlist != null)
    		        {
    		        	Intent broadcastIntent = new Intent();
    		        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
    		            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    		            
    		            currentPlaylist = playlist;

    		            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    		            broadcastManager.sendBroadcast(broadcastIntent);
    		        }
    		        
    		        if (saveAfterExpanding)
    		        {
    		        	savePlaylist(playlist, filename);
    		        }
    			}
    			else
    			{
		        	updateStatus(LoadStatus.ERROR_EXPANDING);
					sendError(null, playlistId);
    			}
    		}
    		else if (ACTION_SAVE.equals(action))
    		{
    			// SAVE always writes the static current playlist, whichever request set it; if
    			// there is none, the request ends as ERROR_SAVING.
    			updateStatus(LoadStatus.SAVING);
    			
    			final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist = getCurrentPlaylist();
                
                savePlaylist(playlist, filename);
    		}
    	}
    }

	/**
	 * CANCEL is acted on here because onStartCommand runs on the main thread while onHandleIntent
	 * may be busy; in the queue it would wait behind the work it is meant to stop.
	 */
	@Override
	public int onStartCommand(final Intent startIntent, final int flags, final int startId) 
	{
		if (startIntent != null)
		{
			if (ACTION_CANCEL.equals(startIntent.getAction()))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				
				// Stopping the service leads to onDestroy, which also cancels any loader or
				// expander that is still pending or running.
				stopSelf();
			}
		}
		
		// The superclass still queues the CANCEL intent, but no branch in onHandleIntent matches
		// it, so it does nothing there.
		return super.onStartCommand(startIntent, flags, startId);
	}
}
