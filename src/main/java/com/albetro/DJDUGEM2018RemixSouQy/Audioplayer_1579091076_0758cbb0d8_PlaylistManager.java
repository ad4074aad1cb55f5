/*
 * Runs as a background IntentService that loads, expands and saves the app's playlist, and reports
 * each outcome through local broadcasts. onHandleIntent takes queued intents one at a time and
 * branches on the action. LOAD reads a file through Playlist.PlaylistLoader and checks its age;
 * EXPAND rebuilds the current playlist from string-array resources through
 * Playlist.PlaylistExpander and can then save it; SAVE writes the current playlist to a file. The
 * current playlist is held in a static field, and each setStatus call also writes the status to
 * private SharedPreferences, so the static query methods work without a service instance. CANCEL
 * is handled in onStartCommand on the main thread, so it can flag work that is already running.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579091076_0758cbb0d8_PlaylistManager extends IntentService
{
	/**
	 * Action and broadcast names are built from getPackagePrefix, while the extra keys below are
	 * fixed literals.
	 */
	public static final String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
	public static final String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
	public static final String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
	public static final String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
	
	public static final String EXTRA_FILENAME = "com.example.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.example.DJDUGEM2018RemixSouQy.PlaylistManager.extra.PLAYLIST_ID";	
	public static final String EXTRA_FILES_RES_ID = "com.example.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.example.DJDUGEM2018RemixSouQy.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.DJDUGEM2018RemixSouQy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.DJDUGEM2018RemixSouQy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.example.DJDUGEM2018RemixSouQy.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.example.DJDUGEM2018RemixSouQy.PlaylistManager.extra.STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.DJDUGEM2018RemixSouQy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public static final String ACTION_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getPackagePrefix() + "broadcast.ERROR";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile; nothing resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Kept in step with the SharedPreferences copy by setStatus; broadcastError and the NOT_LOADED
	 * broadcast send its current name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives a single service run and is what EXPAND and SAVE operate on.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * A max age of 0 makes loadPlaylist skip the age check, so any readable file is accepted; an
	 * intent without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579091076_0758cbb0d8_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Returns null when the load is cancelled, fails, is stale, or throws. On cancel the status
	 * stays at LOADING as set by the caller; a failure without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			PlaylistStatus failStatus = PlaylistStatus.UNKNOWN;
			try
			{
				// The time is taken before opening, so the age is measured from when the request
				// was handled.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);

				if (playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					if (playlistLoader.hasFailed())
					{
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// Playlist not being canceled. See if it's too old.
				long lastModified = playlistLoader.timestamp;
				long age = now - lastModified;
				// With a one-day maxAge (86400000) and a timestamp two hours old, age is 7200000
				// and the playlist is FRESH; a timestamp in the future gives a negative age, which
				// counts as STALE unless maxAge is 0 or less.
				if (maxAge <= 0 || age >= 0 && age <= maxAge)
				{
					playlist = playlistLoader.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent sends the LOADED broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
				else
				{
					this.setStatus(PlaylistStatus.STALE);
				}
				return playlist;
			}
			
			catch (FileNotFoundException e)
			{
				// This catch must precede the IOException one because FileNotFoundException is its
				// subclass; swapped, a missing file would be reported as ERROR_LOADING.
				failStatus = PlaylistStatus.NOT_FOUND;
			}
			
			catch (IOException e)
			{
				e.printStackTrace();
				failStatus = PlaylistStatus.ERROR_LOADING;
			}
			this.setStatus(failStatus);
		}		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so any component with a context can query it; valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name must match the one in saveStatus or the status would never be
		// found.
		SharedPreferences playlistPrefs = context.getSharedPreferences("com.example.DJDUGEM2018RemixSouQy.Audioplayer_1579091076_0758cbb0d8.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPrefs != null && playlistPrefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(playlistPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	public static String getPackagePrefix()
	{
		return "com.example.DJDUGEM2018RemixSouQy.Audioplayer_1579091076_0758cbb0d8.PlaylistManager.";
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A null or empty filename, a null playlist or an IOException all end in ERROR_SAVING plus an
	 * error broadcast carrying that status.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean playlistSaved = false;
		if (filename != null && !"".equals(filename) && playlist != null)
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					playlistSaved = true;
					broadcastPlaylistSaved(filename);
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (!playlistSaved)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here so the field and the stored copy agree.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void saveStatus(String statusKey, PlaylistStatus newStatus)
	{
		SharedPreferences playlistPrefs = getSharedPreferences("com.example.DJDUGEM2018RemixSouQy.Audioplayer_1579091076_0758cbb0d8.PlaylistManager", Context.MODE_PRIVATE);
		if (playlistPrefs != null)
		{
			SharedPreferences.Editor editor = playlistPrefs.edit();
			if (editor != null)
			{
				editor.putString(statusKey, newStatus.name());
				// commit writes synchronously; this runs on the IntentService worker thread rather
				// than the main thread.
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the failure status before calling this.
	 */
	private void broadcastError(String fileName, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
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
	 * These three checks read the stored status rather than the field, which lets activities call
	 * them without binding to the service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1579091076_0758cbb0d8_PlaylistManager()
	{
		super("Audioplayer_1579091076_0758cbb0d8_PlaylistManager");
	}

	/**
	 * The broadcast manager is created here because onCreate runs before any onStartCommand or
	 * onHandleIntent that sends broadcasts.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// Cancel any outstanding tasks.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so a cancel reaches the running loader
		// and expander immediately instead of waiting behind them in the worker queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
			{
				playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null)
			{
				playlistExpander.cancel();
			}
			this.stopSelf();
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist playlist;
		Playlist expandedPlaylist;
		Intent broadcastIntent;
		String fileName;
		int filesResId;
		int titlesResId;
		int descriptionsResId;
		String playlistID;
		int trackTypesResId;
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is stored first so isLoadingOrExpanding reports true for the whole load.
				this.setStatus(PlaylistStatus.LOADING);
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				long playlistMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (fileName != null && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, playlistMaxAge);	

					// Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
					// even when a playlist was read, and currentPlaylist is then left unchanged.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is updated before the broadcast so receivers
								// calling getCurrentPlaylist see the new playlist.
								Audioplayer_1579091076_0758cbb0d8_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);							
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						else
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
				else
				{
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(fileName, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				this.setStatus(PlaylistStatus.EXPANDING);				
				playlist = currentPlaylist;
				if (playlist != null)
				{
					playlistID = playlist.id;
					// Each resource id defaults to 0; getStringArray throws
					// Resources.NotFoundException for an id that does not exist, so callers supply
					// all four.
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so with the flag set
					// savePlaylist is still called and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					expandedPlaylist = null;
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);							
						this.broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources res = this.getResources();
						if (res != null)
						{
							playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (playlistExpander != null)
							{
								String files[] = res.getStringArray(filesResId);
								String titles[] = res.getStringArray(titlesResId);
								String descriptions[] = res.getStringArray(descriptionsResId);
								String trackTypes[] = res.getStringArray(trackTypesResId);
								
								// Ensure that the playlist metadata is up to date!!
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.url = playlist.url;
								playlistExpander.artwork = playlist.artwork;
								
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}									
					}
					
					// Cancellation is checked after building, so a cancel that arrives during
					// addTracks discards the result.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);							
						this.broadcastError(null, playlistID);
					}
					else if (expandedPlaylist != null)
					{
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the expanded playlist before currentPlaylist is
						// replaced and the EXPANDED broadcast goes out.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null)
						{
							broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Audioplayer_1579091076_0758cbb0d8_PlaylistManager.currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
						{
							// Saving follows the EXPANDED broadcast, so the status then moves on
							// to SAVING and SAVED or ERROR_SAVING.
							savePlaylist(expandedPlaylist, fileName);
						}
					}
					else
					{
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);							
						this.broadcastError(null, playlistID);
					}
				}
				else 
				{
					// With no current playlist there is no id to report, so the error broadcast
					// carries neither filename nor id.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);							
					this.broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again for valid input, and for invalid input replaces
				// it with ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);				
				playlist = currentPlaylist;
				fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, fileName);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// This action is handled in onStartCommand().
			}
		}
	}
}
