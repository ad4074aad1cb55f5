/*
 * Runs playlist work off the main thread: loading a playlist file, expanding the current playlist
 * with tracks from resource string arrays, and saving it, then announces each outcome by local
 * broadcast. Intents queue onto one worker thread, where onHandleIntent dispatches on the action;
 * load goes through PlaylistLoader and an age check, expand through PlaylistExpander, save through
 * PlaylistLoader again. Each step's status is kept in a volatile field and mirrored to
 * SharedPreferences, so other components can read it through the static helpers. The static
 * currentPlaylist is set by successful load and expand broadcasts and read by later expand and
 * save intents, so expand and save need an earlier load. Cancel intents act in onStartCommand,
 * before queueing, by flagging the work already running.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579090925_2a7297fce4_PlaylistManager extends IntentService
{
	
	/**
	 * The name passed to the superclass becomes the name of the worker thread.
	 */
	public Audioplayer_1579090925_2a7297fce4_PlaylistManager()
	{
		super("Audioplayer_1579090925_2a7297fce4_PlaylistManager");
	}

	
	/// ======================================
	/// MEMBER DATA
	/// ======================================

	private volatile boolean cancelled;
	/**
	 * Mirrored to SharedPreferences by setStatus; the broadcast methods send its name, so it must
	 * be set before any broadcast.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander builder;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	/// The current playlist shared by the manager.
	private static Playlist currentPlaylist;
	
	/**
	 * Sets the maximum age to 0, which makes loadPlaylist skip its staleness check and accept a
	 * file of any age.
	 */
	static Intent newLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(action_load, null,
				context, Audioplayer_1579090925_2a7297fce4_PlaylistManager.class);
		
		intent.putExtra(extra_FILENAME, filename);
		intent.putExtra(extra_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when nothing is stored yet; otherwise parses the enum name that saveStatus
	 * wrote, so the key and format must match saveStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				String stored = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(stored);
			}
		}
		
		return status;
	}
	
	/**
	 * Each helper reads the persisted status, so it works from any component without holding a
	 * reference to the running service.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Shared through a static field, so it is seen by every caller in the process, whether or not
	 * the service is running.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	


	/// ======================================
	/// IntentService OVERRIDES
	/// ======================================

	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// Broadcasts stay inside the app process; the broadcast methods rely on this being set
		// before any intent is handled.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// While saving, the loader is left alone so a write in progress is not marked cancelled;
		// any running or pending expansion is cancelled regardless.
		if (status != PlaylistStatus.SAVING)
		{
			if ((loader != null) && (loader.isLoading() || loader.isSaving()))
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		if ((builder != null) && (builder.isRunning() || builder.isPending()))
			builder.cancel();
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (action_load.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				String sourceFilename	= intent.getStringExtra(extra_FILENAME);
				// With the extra absent, files older than one day count as stale; newLoadIntent
				// always passes 0 to turn the check off.
				long maxAgeMillis 		= intent.getLongExtra(extra_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);

				// We need a valid filename to load from.
				if ((sourceFilename == null) || ("".equals(sourceFilename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(sourceFilename, null);
					return;
				}
				
				// loadPlaylist has already set FRESH, STALE, NOT_FOUND or ERROR_LOADING, or left
				// LOADING when its loader was cancelled.
				Playlist loaded = loadPlaylist(sourceFilename, maxAgeMillis);
				
				// Any of the three cancel markers reports CANCELLED_LOADING, even if a playlist
				// was returned.
				if (cancelled || ((loader != null) && loader.isCancelled())
							  || ((builder != null) && builder.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(sourceFilename, null);
				}
				else
				{
					// Did we succeed in loading the playlist?
					if (loaded != null)
						broadcastPlaylistLoaded(sourceFilename, loaded);
					else
						broadcastPlaylistNotLoaded(sourceFilename);
				}
			}
			else if (action_expand.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				
				// Expansion builds on the playlist kept by an earlier load or expand; with none,
				// ERROR_EXPANDING is broadcast with no id.
				if (currentPlaylist != null)
				{	
					String 	id		 	= currentPlaylist.id;
					
					// A missing extra gives 0, which is not a valid resource id, so the caller
					// must supply all four array ids.
					int 	filesId	 	= intent.getIntExtra(extra_FILES_RES_ID, 0);
					int 	titlesId	= intent.getIntExtra(extra_TITLES_RES_ID, 0);
					int 	descsId		= intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
					int 	typesId	 	= intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
					
					String  filename 	= intent.getStringExtra(extra_FILENAME);
					// An empty filename turns saving off; a null filename passes this test, and
					// savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding 		= !("".equals(filename)) && (intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false));
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					}
					else if (currentPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The expander takes id and name from the current playlist. URL,
							// author, cover and description are copied over before expanding.
							builder = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							if (builder != null)
							{
								String[] fileArray 		= res.getStringArray(filesId);
								String[] titleArray 	= res.getStringArray(titlesId);
								String[] descArray 		= res.getStringArray(descsId);
								String[] typeArray 		= res.getStringArray(typesId);

								builder.url = currentPlaylist.url;
								builder.author = currentPlaylist.author;
								builder.artwork  = currentPlaylist.artwork;
								builder.description = currentPlaylist.description;
								
								// addTracks takes the four arrays side by side, one entry per
								// track, and build yields the expanded playlist.
								expanded = builder.addTracks(fileArray, titleArray, descArray, typeArray).build();
							}
						}
					}
				
					// A cancel that arrives during build is detected here and reported in place of
					// the result.
					if ((builder != null) && (builder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service is told before listeners, and the save runs only after
						// the EXPANDED broadcast has gone out.
						AudioService.onPlaylistExpanded(expanded);
						
						broadcastPlaylistExpanded(expanded);
						
						if (saveAfterExpanding)
						{
							savePlaylist(expanded, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);					
						broadcastError(null, id);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);					
					broadcastError(null, null);
				}
			}
			else if (action_save.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
			
				String sourceFilename	= intent.getStringExtra(extra_FILENAME);
				// With no current playlist or no filename, savePlaylist reports ERROR_SAVING
				// instead of writing.
				savePlaylist(currentPlaylist, sourceFilename);
			}
			else if (action_cancel.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			// onStartCommand runs on the main thread, so a cancel takes effect at once instead of
			// waiting behind the queued intent being processed.
			if (action_cancel.equals(action))
			{
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				if (builder != null)
					builder.cancel();
				
				// stopSelf leads to onDestroy, which repeats the cancel checks for the loader and
				// builder.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued; when it reaches onHandleIntent it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
	

	
	/// ======================================
	/// INTERNAL UTILITY METHODS
	/// ======================================

	// Load a playlist from a file back into an instance of a Playlist object.
	private Playlist loadPlaylist(String sourceFilename, long maxAgeMillis)
	{
		Playlist result = null;
		
		// Kept in the field so a cancel or onDestroy can mark this load cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			// Stays null when the loader was cancelled.
			PlaylistStatus finalStatus = null;
			try
			{
				long currentTime = System.currentTimeMillis();
				loader.open(this, sourceFilename);
				if ((!loader.isCancelled()) && (!loader.hasFailed()))
				{
					// For example, with maxAgeMillis 86400000 and a file timestamp 90000000 ms
					// before now, age exceeds the limit and the status becomes STALE; a negative
					// age, from a timestamp in the future, is also stale.
					long age = currentTime - loader.timestamp;
					
					// If we were loading a stale playlist, (when max age > 0) then don't return it.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis)))
					{
						// Only on this path is a playlist returned; every other path returns null.
						result = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						AudioService.onPlaylistLoaded(result);
					}
					else
						finalStatus = PlaylistStatus.STALE;
				}
				else if (loader.hasFailed())
					finalStatus = PlaylistStatus.ERROR_LOADING;
			}
			catch (FileNotFoundException e)
			{
				finalStatus = PlaylistStatus.NOT_FOUND;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				result = null;
				finalStatus = PlaylistStatus.ERROR_LOADING;
			}

			// A cancelled loader leaves the status at LOADING.
			if (finalStatus != null)
				setStatus(finalStatus);
		}
		
		return result;
	}


	// Save a Playlist, (as represented by an instance of a Playlist object), to a file.
	private void savePlaylist(Playlist playlist, String destFilename)
	{
		// Input is checked before SAVING is set, so a bad call goes straight to ERROR_SAVING.
		if ((playlist == null) || (destFilename == null) || ("".equals(destFilename)))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destFilename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
			
		// The loader field is replaced with one wrapping the playlist, so onDestroy sees isSaving
		// while the write runs.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null)
		{
			return;
		}
		
		try
		{
			loader.save(this, destFilename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(destFilename);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(destFilename, null);
		}
	}
	

	// Set the status of the playlist manager, and update the shared preferences.
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		// The field is set first so the broadcasts that follow carry the new status.
		saveStatus("STATUS", status);
	}
	

	// Store a status under the given key in the shared preferences.
	private void saveStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = this.getSharedPreferences(PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}



	/// ======================================
	/// BROADCASTS
	/// ======================================
	
	// Let any listeners know that a playlist was loaded.
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist == null)
			return;
		
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + broadcast_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// This assignment is what lets later expand and save intents work on the loaded playlist.
		currentPlaylist = playlist;
		
		// Since expanding of a playlist works based on name, folder, and a resource array,
		// we will store the current playlist associated with the loaded file into a member
		// data attribute so that we can refer to it to perform expansion.
		intent.putExtra(extra_FILENAME, filename);
		intent.putExtra(extra_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}


	// Let any listeners know that a playlist could not be loaded.
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + broadcast_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// At this point the status is whatever loadPlaylist left: NOT_FOUND, STALE or
		// ERROR_LOADING.
		intent.putExtra(extra_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(extra_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}


	// Let any listeners know that a playlist was expanded.
	private void broadcastPlaylistExpanded(Playlist playlist)
	{
		if (playlist == null)
			return;
		
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + broadcast_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// The expanded playlist replaces the loaded one, so a later expand or save starts from it.
		currentPlaylist = playlist;
		
		intent.putExtra(extra_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}


	// Let any listeners know that a playlist was saved.
	private void broadcastPlaylistSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + broadcast_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(extra_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}


	// Let any listeners know that something bad has happened during processing.
	// Specify either the filename for error during loading or saving, or the playlistID
	// for error during expansion.
	private void broadcastError(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + broadcast_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Listeners can tell which failure happened, such as ERROR_LOADING, CANCELLED_EXPANDING or
		// ERROR_SAVING, from this extra.
		intent.putExtra(extra_STATUS, status.name());
		
		if (filename != null)
			intent.putExtra(extra_FILENAME, filename);
		
		if (playlistID != null)
			intent.putExtra(extra_PLAYLIST_ID, playlistID);
		
		broadcastManager.sendBroadcast(intent);
	}

	
	/// ======================================
	/// CONSTANTS
	/// ======================================
	private static final String	ACTION_PREFIX	= "com.sampleapps.DJDUGEM2018RemixSouQy.Audioplayer_1579090925_2a7297fce4.PlaylistManager.";
	
	/**
	 * The service handles only intents whose action equals one of these four strings; any other
	 * action is ignored.
	 */
	private static final String	action_load	  	= ACTION_PREFIX + "action.LOAD";
	private static final String	action_expand  	= ACTION_PREFIX + "action.EXPAND";
	private static final String	action_save	  	= ACTION_PREFIX + "action.SAVE";
	private static final String	action_cancel  	= ACTION_PREFIX + "action.CANCEL";


	private static final String	broadcast_LOADED   	= "broadcast.PLAYLIST_LOADED";
	private static final String	broadcast_NOT_LOADED= "broadcast.PLAYLIST_NOT_LOADED";
	private static final String	broadcast_EXPANDED	= "broadcast.PLAYLIST_EXPANDED";
	private static final String	broadcast_SAVED		= "broadcast.PLAYLIST_SAVED";
	private static final String	broadcast_ERROR		= "broadcast.ERROR";

	private static final String	extra_FILENAME					= "com.sampleapps.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME";
	private static final String	extra_PLAYLIST_ID				= "com.sampleapps.DJDUGEM2018RemixSouQy.PlaylistManager.extra.PLAYLIST_ID";
	private static final String	extra_STATUS					= "com.sampleapps.DJDUGEM2018RemixSouQy.PlaylistManager.extra.STATUS";
	private static final String	extra_MAX_AGE_MILLISECS			= "com.sampleapps.DJDUGEM2018RemixSouQy.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String	extra_FILES_RES_ID				= "com.sampleapps.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILES_RES_ID";
	private static final String	extra_TITLES_RES_ID				= "com.sampleapps.DJDUGEM2018RemixSouQy.PlaylistManager.extra.TITLES_RES_ID";
	private static final String	extra_DESCRIPTIONS_RES_ID		= "com.sampleapps.DJDUGEM2018RemixSouQy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String	extra_TRACK_TYPES_RES_ID		= "com.sampleapps.DJDUGEM2018RemixSouQy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String	extra_SAVE_AFTER_EXPANDING		= "com.sampleapps.DJDUGEM2018RemixSouQy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Name of the SharedPreferences file shared by readStatus and saveStatus.
	 */
	private static final String	PLAYLIST_MANAGER = "com.sampleapps.DJDUGEM2018RemixSouQy.Audioplayer_1579090925_2a7297fce4.PlaylistManager";

	private static final long	MILLISECS_IN_A_DAY	= 86400000L;
	


}
