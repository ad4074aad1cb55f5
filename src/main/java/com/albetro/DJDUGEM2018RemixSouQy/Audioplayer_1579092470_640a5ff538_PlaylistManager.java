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

/**
 * <p>
 * An IntentService that handles playlist loading, expanding, and saving requests in a background
 * thread.
 */
public class Audioplayer_1579092470_640a5ff538_PlaylistManager extends IntentService {
	/**
	 * This ends with a dot so that "action.X" and "broadcast.X" can be appended directly.
	 */
	private static final String ACTION_PREFIX = "com.example.DJDUGEM2018RemixSouQy.Audioplayer_1579092470_640a5ff538.PlaylistManager.";
	
	/**
	 * This is static so the current playlist outlives this service instance and can be read by
	 * other components through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are written on the main thread (onStartCommand, onDestroy) and read on the
	 * worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcaster;
	
	public Audioplayer_1579092470_640a5ff538_PlaylistManager() {
		super("Audioplayer_1579092470_640a5ff538_PlaylistManager");
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Get the status of the PlaylistManager service.
	 *
	 * @return The current {@link PlaylistStatus}.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file name is ACTION_PREFIX without its trailing dot. writeStatus builds
		// the same name, so the two must stay in step or readers will only ever see UNKNOWN.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(ACTION_PREFIX.substring(0,
				ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS"))) {
			// valueOf throws IllegalArgumentException for a stored name that is not a constant, so
			// renaming a PlaylistStatus constant breaks reading a status written earlier.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	/**
	 * @return true if the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if the playlist is being loaded or expanded.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * @return true if the playlist is being saved to storage or expanded (which saves the playlist
	 * after expanding).
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Creates an intent to load a playlist. The returned intent is not yet dispatched: call {@code
	 * startService(intent)} to do that.
	 *
	 * @param context  The context to use when creating the intent.
	 * @param filename The name of the file to load.
	 * @return The created intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PREFIX + "action.LOAD", null, context,
		                           Audioplayer_1579092470_640a5ff538_PlaylistManager.class);
		
		intent.putExtra("com.example.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME",
		                filename);
		// A max age of 0 turns off the staleness check in loadPlaylist. The one-day default in
		// onHandleIntent applies only when this extra is absent.
		intent.putExtra("com.example.DJDUGEM2018RemixSouQy.PlaylistManager.extra" +
				                ".MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Sets the current playlist, keeping a reference in a static member variable.
	 *
	 * @param playlist The {@code Playlist} to keep.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * @return The current {@link Playlist}
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save is left to finish. savePlaylist reuses the loader field as a writer, so status
		// SAVING is what keeps this from cancelling it.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isLoading() || loader.isSaving()) {
				// Loading or saving the playlist -- cancel it
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			// Expanding -- cancel it
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	/**
	 * The IntentService calls this method from the default worker thread with the intent that
	 * started the service. When this method returns, IntentService stops the service, as
	 * appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_PREFIX + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename =
						intent.getStringExtra("com.example.DJDUGEM2018RemixSouQy" +
								".PlaylistManager.extra.FILENAME");
				long maxAge = intent.getLongExtra("com.example.DJDUGEM2018RemixSouQy" +
						                                  ".PlaylistManager.extra" +
						                                  ".MAX_AGE_MILLISECS",
				                                  DateUtils.DAY_IN_MILLIS); // 1 day
				
				// A missing filename is reported as an error with no filename extra, since
				// broadcastError skips null.
				if ((filename == null) || ("".equals(filename))) {
					// The filename to load can't be null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation can arrive from onStartCommand while the load runs, so it is
					// checked only after loadPlaylist returns. A cancelled load is reported as an
					// error even if a playlist was read.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && (expander.isCancelled()))) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// Loaded
							broadcastLoaded(filename, playlist);
						} else {
							// Couldn't load
							broadcastNotLoaded(filename);
						}
					}
				}
			} else if ((ACTION_PREFIX + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist expanded = null;
				Playlist current = getCurrentPlaylist();
				String playlistId = null;
				if (current == null) {
					// Nothing to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					// Collect the extras
					playlistId = current.id;
					// The four resource ids must all be supplied. The default 0 is not a valid
					// resource id, and getStringArray throws for it.
					int filesResId = intent.getIntExtra("com.example.DJDUGEM2018RemixSouQy" +
							                                    ".PlaylistManager.extra.FILES_RES_ID",
					                                    0);
					int titlesResId = intent.getIntExtra("com.example.DJDUGEM2018RemixSouQy" +
							                                     ".PlaylistManager.extra" +
							                                     ".TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.example" +
							                                           ".DJDUGEM2018RemixSouQy" +
							                                           ".PlaylistManager.extra" +
							                                           ".DESCRIPTIONS_RES_ID", 0);
					int typesResId = intent.getIntExtra("com.example.DJDUGEM2018RemixSouQy" +
							                                    ".PlaylistManager.extra" +
							                                    ".TRACK_TYPES_RES_ID", 0);
					String filename =
							intent.getStringExtra("com.example.DJDUGEM2018RemixSouQy" +
									                      ".PlaylistManager.extra.FILENAME");
					// Only an empty filename is excluded here. A null filename still reaches
					// savePlaylist, which reports ERROR_SAVING.
					boolean shouldSave = !("".equals(filename)) &&
							intent.getBooleanExtra("com.example.DJDUGEM2018RemixSouQy" +
									                       ".PlaylistManager.extra" +
									                       ".SAVE_AFTER_EXPANDING", false);
					
					if (cancelled) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else {
						if (current != null) {
							Resources resources = getResources();
							if (resources != null) {
								// Copy the properties of the current playlist into the expander.
								expander =
										new Playlist.PlaylistExpander(current.id,
										                              current.name);
								if (expander != null) {
									
									// Read any data specified as resources
									String[] filenames = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions =
											resources.getStringArray(descriptionsResId);
									String[] types = resources.getStringArray(typesResId);
									
									expander.description = current.description;
									expander.author = current.author;
									expander.artwork = current.artwork;
									expander.url = current.url;
									
									expanded = expander.addTracks(filenames, titles, descriptions,
									                           types).build();
								}
							}
						}
					}
					
					if ((expander != null) && expander.isCancelled()) {
						// Cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							broadcastExpanded(expanded);
						}
						
						// The save runs after EXPANDED is broadcast. Until then the status is
						// EXPANDING, which isSaving also reports as saving.
						if (shouldSave) {
							// Save the playlist
							savePlaylist(expanded, filename);
						}
					} else {
						// Error, expanding.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ((ACTION_PREFIX + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.example.DJDUGEM2018RemixSouQy" +
						                                        ".PlaylistManager.extra.FILENAME");
				// This saves the static current playlist. If none is set, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(getCurrentPlaylist(), filename);
			} else if ((ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// The service has been cancelled -- take no additional action.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread as soon as the intent arrives, whereas onHandleIntent
		// handles intents one at a time after the current one. A cancel must therefore take effect
		// here. The CANCEL intent is still queued through super and is ignored when it is handled.
		if ((intent != null) &&
				(ACTION_PREFIX + "action.CANCEL").equals(intent.getAction())) {
			// Cancel an in-progress load or expand
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			
			if (expander != null) {
				expander.cancel();
			}
			
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * @param filename     The name of the file from which to load the playlist.
	 * @param maxAgeMillis The maximum number of milliseconds since the last playlist update to
	 *                     qualify for loading.
	 * @return The loaded Playlist, or null. Upon return, a PlaylistStatus is loaded into the status
	 * variable.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if (!loader.isCancelled() &&
						!loader.hasFailed()) {
					// now is taken before open, so the time spent reading does not count
					// toward the age.
					long age = now - loader.timestamp;
					// Staleness applies only when maxAgeMillis is positive. A timestamp in the
					// future (negative age) also counts as stale. For example, with a one-day
					// limit of 86,400,000 and a file stamped two days ago, age is 172,800,000, the
					// status is STALE and null is returned.
					if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Save a playlist to a file.
	 *
	 * @param playlist The {@code Playlist} to save.
	 * @param filename The name of the file to which to save.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			// The filename to save to can't be null or empty.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Set the current status of the service.
	 *
	 * @param newStatus The new {@link PlaylistStatus}.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The broadcast helpers send status.name(), so setStatus must be called before any
		// broadcast that reports it.
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}
	
	/**
	 * Broadcast an action when the playlist has been loaded.
	 *
	 * @param filename The file from which the playlist was loaded.
	 * @param playlist The loaded {@code Playlist}.
	 */
	private void broadcastLoaded(String filename, Playlist playlist) {
		if (playlist != null) {
			Intent loadedIntent = new Intent();
			loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set the current playlist
			currentPlaylist = playlist;
			loadedIntent.putExtra("com.example.DJDUGEM2018RemixSouQy" +
					                      ".PlaylistManager.extra.FILENAME", filename);
			loadedIntent.putExtra("com.example.DJDUGEM2018RemixSouQy" +
					                      ".PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			broadcaster.sendBroadcast(loadedIntent);
		}
	}
	
	/**
	 * Broadcast an action when the playlist has been saved.
	 *
	 * @param filename The file to which the playlist was saved.
	 */
	private void broadcastSaved(String filename) {
		Intent savedIntent = new Intent();
		savedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra("com.example.DJDUGEM2018RemixSouQy" +
				                      ".PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(savedIntent);
	}
	
	/**
	 * Broadcast an action when the playlist has not been loaded.
	 *
	 * @param filename The file from which the playlist was loaded.
	 */
	private void broadcastNotLoaded(String filename) {
		Intent notLoadedIntent = new Intent();
		notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		notLoadedIntent.putExtra("com.example.DJDUGEM2018RemixSouQy" +
				                     ".PlaylistManager.extra.STATUS", status.name());
		notLoadedIntent.putExtra("com.example.DJDUGEM2018RemixSouQy" +
				                     ".PlaylistManager.extra.FILENAME", filename);
		broadcaster.sendBroadcast(notLoadedIntent);
	}
	
	/**
	 * Broadcast an error along with the current status.
	 *
	 * @param filename The file from which or to which the playlist would have been loaded or
	 *                 saved.
	 * @param playlistId The identifier of the {@code Playlist} in question.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra("com.example.DJDUGEM2018RemixSouQy" +
				                     ".PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			errorIntent.putExtra("com.example.DJDUGEM2018RemixSouQy" +
					                     ".PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra("com.example.DJDUGEM2018RemixSouQy" +
					                     ".PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcaster.sendBroadcast(errorIntent);
	}
	
	/**
	 * Broadcast an action when the playlist has been expanded.
	 *
	 * @param expandedPlaylist The expanded {@code Playlist}.
	 */
	private void broadcastExpanded(Playlist expandedPlaylist) {
		if (expandedPlaylist != null) {
			Intent expandedIntent = new Intent();
			expandedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set the current playlist
			currentPlaylist = expandedPlaylist;
			expandedIntent.putExtra("com.example.DJDUGEM2018RemixSouQy" +
					                      ".PlaylistManager.extra.PLAYLIST_ID",
			                      expandedPlaylist.id);
			broadcaster.sendBroadcast(expandedIntent);
		}
	}
	
	/**
	 * Write the current status of this service, so it's accessible by all components when the
	 * service updates it asynchronously.
	 *
	 * @param key   The name of the value to write.
	 * @param value The {@link PlaylistStatus} value to write.
	 */
	private void writeStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs =
				getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				                     Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns. It runs on the worker thread.
				editor.commit();
			}
		}
	}
}
