package com.albetro.DJDUGEM2018RemixSouQy;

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
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * step's status is written to shared preferences so other components can read it with readStatus.
 */
public class Audioplayer_1579091911_c5c47c91b8_PlaylistManager extends IntentService {
	/**
	 * The fields marked volatile are written by onStartCommand on the main thread and read by
	 * onHandleIntent on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives this service instance. It is replaced by successful load and expand
	 * broadcasts and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Name of the shared preferences holding the playlist status
	 */
	private static final String PREFS_NAME =
		"com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091911_c5c47c91b8.PlaylistManager";

	/**
	 * Common prefix of the intent actions and broadcast actions
	 */
	private static final String NAME_PREFIX = PREFS_NAME + ".";

	/**
	 * Common prefix of the extra data keys
	 */
	private static final String EXTRA_PREFIX = "com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.";

	/**
	 * Maximum playlist file age used when a load intent carries none
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;

	/**
	 * An intent action for starting this service to load a saved playlist and notify AudioService
	 */
	private static final String ACTION_LOAD =
		NAME_PREFIX + "action.LOAD";

	/**
	 * An intent action to start this service for expanding the currently loaded playlist and notify AudioService
	 */
	private static final String ACTION_EXPAND =
		NAME_PREFIX + "action.EXPAND";

	/**
	 * An intent action for starting this service to save the current playlist
	 */
	private static final String ACTION_SAVE =
		NAME_PREFIX + "action.SAVE";

	/**
	 * An intent action for cancelling any running operation.
	 */
	private static final String ACTION_CANCEL =
		NAME_PREFIX + "action.CANCEL";

	/**
	 * Extra data set to broadcast messages identifying the last saved or loaded playlist
	 */
	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "FILENAME";

	/**
	 * Extra data set in broadcast messages identifying the last loaded or expanded playlist
	 */
	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Extra data set in broadcast messages to send the playlist status to the receiver on the UI thread
	 */
	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "STATUS";

	/**
	 * Extra data set in intent to provide the maximum age of a playlist file in milliseconds
	 * (<=0 for unlimited file age)
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	/**
	 * Extra data set in intent to identify the resource ID for a string array containing file names
	 * for playlist expansion
	 */
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * Extra data set in intent to identify the resource ID for a string array containing playlist
	 * item titles for playlist expansion
	 */
	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * Extra data set in intent to identify the resource ID for a string array containing playlist
	 * item descriptions for playlist expansion
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * Extra data set in intent to identify the resource ID for a string array containing playlist
	 * track types for playlist expansion
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Extra data set in intent to indicate if a playlist should be saved after expansion
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 Broadcast action tag identifying the action of broadcasting that a playlist was loaded
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		NAME_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 Broadcast action tag identifying the action of broadcasting that a playlist was expanded successfully
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		NAME_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/**
	 Broadcast action tag identifying the action of broadcasting that a playlist was not loaded
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		NAME_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 Broadcast action tag identifying the action of broadcasting that a playlist was saved successfully
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
		NAME_PREFIX + "broadcast.PLAYLIST_SAVED";
	/**
	 Broadcast action tag identifying the action of broadcasting a playlist manager error
	 */
	private static final String BROADCAST_ERROR =
		NAME_PREFIX + "broadcast.ERROR";

	/**
	 * Creates an intent that starts this service to perform action Load for the given
	 * file name with unlimited file age. If the service is already performing a task
	 * this action will be queued.
	 *
	 * @param context for creating the intent
	 * @param fileName Name of the playlist file
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD,null,context,Audioplayer_1579091911_c5c47c91b8_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// 0 means unlimited age. Without this extra, onHandleIntent falls back to
		// DEFAULT_MAX_AGE_MILLISECS.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * @return the common prefix of the action names used by this service
	 */
	public static String getActionPrefix() {
		return NAME_PREFIX;
	}

	public Audioplayer_1579091911_c5c47c91b8_PlaylistManager() {
		super("Audioplayer_1579091911_c5c47c91b8_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// Cancel is handled here on the main thread because a queued intent reaches
			// onHandleIntent only after the running task ends. The flag stays set for the rest of
			// this instance.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued by the superclass; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader in SAVING status is left running, so an ongoing write is not cut off when the
		// service is destroyed.
		if (status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&
				(expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Reads the playlist status stored in the shared preferences.
	 *
	 * @param context used to open the shared preferences
	 * @return the playlist status or UNKNOWN if no value has been stored yet
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
						Context.MODE_PRIVATE);
		// valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus
		// constant name.
		if (prefs != null && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	/**
	 * Convenience method to check if the status is EXPANDING
	 *
	 * @param context used to read the stored status
	 * @return true if the current playlist status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to check if the status is LOADING or EXPANDING
	 *
	 * @param context used to read the stored status
	 * @return true if the current playlist status is LOADING or EXPANDING
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
						status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Convenience method to check if the status is SAVING or EXPANDING
	 *
	 * @param context used to read the stored status
	 * @return true if the current playlist status is SAVING or EXPANDING
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
						status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Handle action Load,Expand,Save or Cancel in the provided background thread with the provided
	 * parameters.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoadingOrExpanding reports true for the whole load, including the
				// early error return.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Missing extra means 86400000 ms, which is 24 hours; 0 or less means unlimited.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				// A null or empty name is rejected before any loader is created.
				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName,null);
					return;
				}
				Playlist loaded = loadPlaylist(fileName,maxAge);
				// A cancelled loader or expander suppresses the result broadcast even if loading
				// completed.
				if (!cancelled && !(loader != null && loader.isCancelled()) &&
								!(this.expander != null && this.expander.isCancelled())) {
					// loading wasn't cancelled
					if (loaded != null) {
						broadcastLoaded(fileName,loaded);
					} else {
						// The broadcast carries whatever status loadPlaylist left, such as STALE,
						// NOT_FOUND or ERROR_LOADING.
						broadcastNotLoaded(fileName);
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Expanding requires a current playlist from an earlier load or
				// setCurrentPlaylist.
				Playlist current = getCurrentPlaylist();
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = current.id;
				Playlist expanded = null;
				Resources res = getResources();

				// All four resource IDs default to 0. getStringArray throws
				// Resources.NotFoundException for ID 0, so every extra must be set.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
				int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null file name passes this test; savePlaylist then reports ERROR_SAVING after
				// the successful expansion.
				boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if (res != null) {
					// Stored in the field before building so that a cancel arriving meanwhile can
					// reach it.
					expander = new Playlist.PlaylistExpander(current.id, current.name);
					if (expander != null) {
						String[] fileNames = res.getStringArray(filesResID);
						String[] titles = res.getStringArray(titlesResID);
						String[] descriptions = res.getStringArray(descriptionsResID);
						String[] trackTypes = res.getStringArray(typesResID);
						expander.description = current.description;
						expander.author = current.author;
						expander.artwork = current.artwork;
						expander.url = current.url;
						expanded = expander.addTracks(fileNames,
								titles,
								descriptions,
								trackTypes).build();
					}
				}
				// Cancellation takes priority over a built result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the expanded playlist; expanded becomes current in
					// broadcastExpanded.
					AudioService.onPlaylistExpanded(expanded);
					broadcastExpanded(expanded);
					if (saveAfterExpanding) {
						savePlaylist(expanded, fileName);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist or an empty name ends in ERROR_SAVING inside
				// savePlaylist.
				savePlaylist(getCurrentPlaylist(),fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Broadcast to notify other components that the given playlist was loaded successfully.
	 */
	private void broadcastLoaded(String fileName,Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Replaced before sending, so receivers calling getCurrentPlaylist see the new
			// playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast to notify other components that loading the given playlist failed.
	 */
	private void broadcastNotLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell why loading produced no playlist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME,fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast to notify other components that expanding the given playlist was successful.
	 */
	private void broadcastExpanded(Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	/**
	 * Broadcast to notify other components that the given playlist was saved successfully.
	 */
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME,fileName);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast to notify other components that an error occurred.
	 * The file name and playlist ID are only added if not null.
	 */
	private void broadcastError(String fileName,String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Load the playlist saved as the given file name.
	 *
	 * @param fileName name of the playlist file
	 * @param maxAge maximum file age in milliseconds, <=0 for unlimited
	 * @return the loaded playlist or null if an error occurred
	 */
	private Playlist loadPlaylist(String fileName, long maxAge) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.open(this,fileName);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Example: timestamp 1000, now 86,402,000 gives age 86,401,000, which exceeds
					// a one-day max, so the file is STALE. A negative age means the file is dated
					// in the future.
					long fileAge = currentTime - loader.timestamp;
					// a file dated after the current time counts as stale too
					if (maxAge > 0 &&
							(fileAge < 0 || fileAge > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						result = loader.getPlaylist(this);
						// FRESH is set only after read returns. If open cancels without throwing,
						// status stays LOADING; if it fails, ERROR_LOADING. result stays null.
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This catch must stay before the IOException catch, since FileNotFoundException
				// is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Write the given playlist to the given file name.
	 *
	 * @param playlist the playlist to save
	 * @param fileName name of the playlist file
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		if (playlist != null) {
			if (fileName != null && !"".equals(fileName)) {
				setStatus(PlaylistStatus.SAVING);

				// Replaces any reading loader; onDestroy skips cancelling it because status is
				// SAVING.
				loader = new Playlist.PlaylistLoader(playlist);
				if (loader != null) {
					try {
						loader.save(this, fileName);
						setStatus(PlaylistStatus.SAVED);
						broadcastSaved(fileName);
						return;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reached on a null playlist, a null or empty name, or a write failure; success returns
		// early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName,null);
	}

	/**
	 * Set the playlist status field and persist the new value so
	 * that AudioService knows about the current status
	 * @param newStatus the new status value
	 * @see #storeStatus(String, PlaylistStatus)
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The key must match the one readStatus looks up.
		storeStatus("STATUS",newStatus);
	}

	/**
	 * Store the given playlist status in shared prefs so that AudioService can read it
	 * @param key preference key
	 * @param newStatus the status to store
	 * @see #setStatus(PlaylistStatus)
	 */
	private void storeStatus(String key,PlaylistStatus newStatus) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
						MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, newStatus.name());
				// commit writes synchronously, so the new status is stored before the broadcast
				// that usually follows.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
}
