/*
 * Handles load, expand and save intents for a playlist held in a static field. Cancel intents are
 * acted on in onStartCommand, so they can flag a loader or expander that the worker thread is
 * still running. A load opens a file, rejects it when it is older than the max age and publishes
 * it. An expand builds a new playlist from four string-array resources on top of the current one
 * and may then save it. A save writes the current playlist. Each outcome is first passed to
 * setStatus and then broadcast, so the status extra and readStatus report the same value.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the shared current playlist one intent at a time on
 * its worker thread. Every status change is persisted to SharedPreferences and reported through
 * local broadcasts.
 */
public class Audioplayer_1579091133_a457a7cf1b_PlaylistManager extends IntentService {

	/**
	 * Actions and broadcast actions are built from this prefix, so receivers must use these exact
	 * strings. Extra keys use a different prefix below.
	 */
	private static final String manager_prefix = "com.exampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091133_a457a7cf1b.PlaylistManager.";

	// All intent actions and extra data saved from intents.
	private static final String action_load = manager_prefix + "action.LOAD";
	private static final String action_expand = manager_prefix + "action.EXPAND";
	private static final String action_save = manager_prefix + "action.SAVE";
	/**
	 * Cancel is acted on in onStartCommand; onHandleIntent does nothing for it.
	 */
	private static final String action_cancel = manager_prefix + "action.CANCEL";
	
	private static final String action_broadcast_prefix = manager_prefix + "broadcast.";
	
	private static final String action_broadcast_playlist_loaded = action_broadcast_prefix + "PLAYLIST_LOADED";
	private static final String action_broadcast_playlist_expanded = action_broadcast_prefix + "PLAYLIST_EXPANDED";
	private static final String action_broadcast_playlist_saved = action_broadcast_prefix + "PLAYLIST_SAVED";
	/**
	 * NOT_LOADED carries the status extra that loadPlaylist last set.
	 */
	private static final String action_broadcast_playlist_not_loaded = action_broadcast_prefix + "PLAYLIST_NOT_LOADED";
	private static final String action_broadcast_error = action_broadcast_prefix + "ERROR";
	
	/**
	 * This differs from manager_prefix, so extra keys cannot be built from getPrefix().
	 */
	private static final String extra_key_prefix = "com.exampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.";
	
	private static final String extra_filename = extra_key_prefix + "FILENAME";
	private static final String extra_max_age_millisecs = extra_key_prefix + "MAX_AGE_MILLISECS";
	private static final String extra_save_after_expanding = extra_key_prefix + "SAVE_AFTER_EXPANDING";
	/**
	 * Holds PlaylistStatus.name(); receivers read it back with valueOf.
	 */
	private static final String extra_status = extra_key_prefix + "STATUS";
	private static final String extra_playlist_id = extra_key_prefix + "PLAYLIST_ID";
	private static final String extra_files_res_id = extra_key_prefix + "FILES_RES_ID";
	private static final String extra_titles_res_id = extra_key_prefix + "TITLES_RES_ID";
	private static final String extra_descriptions_res_id = extra_key_prefix + "DESCRIPTIONS_RES_ID";
	private static final String extra_track_types_res_id = extra_key_prefix + "TRACK_TYPES_RES_ID";


	// Keys for SharedPreferences.
	private static final String key_playlist_status = "STATUS";

	// SharedPreferences.
	private static final String shared_prefs_name = "com.exampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091133_a457a7cf1b.PlaylistManager";
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread. It is never
	 * reset, so once set, this instance reports every later load or expand as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned in onCreate. Broadcasts sent through it stay inside this process.
	 */
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Holds the most recent loader, created either for a load or for a save. onStartCommand and
	 * onDestroy flag it through its state field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * A new expander is created for each expand and kept afterwards. The load path also checks it
	 * for cancellation.
	 */
	private volatile Playlist.PlaylistExpander expander;

	
	/**
	 * Static so the playlist outlives the service instance. getCurrentPlaylist and
	 * setCurrentPlaylist share it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * In-memory copy of the persisted status. Broadcasts put this value in their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	public Audioplayer_1579091133_a457a7cf1b_PlaylistManager() {
		// The name is given to the IntentService worker thread.
		super("Audioplayer_1579091133_a457a7cf1b_PlaylistManager");
	}
	
	/**
	 * A max age of 0 accepts the file whatever its timestamp. Without this extra, onHandleIntent
	 * would default to one day.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		// Explicit intent aimed at this service class. Passing it to startService queues the load.
		final Intent load_intent = new Intent(action_load, null, context, Audioplayer_1579091133_a457a7cf1b_PlaylistManager.class);
		load_intent.putExtra(extra_filename, filename);
		load_intent.putExtra(extra_max_age_millisecs, 0L);
		return load_intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		
		// A loader that is saving is left alone here, so a save in progress is not cut short.
		if (PlaylistStatus.SAVING != status && null != loader
				&& (loader.isLoading() || loader.isSaving())) {
			
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		
		// Only a running or pending expander is cancelled; a finished one is left.
		if (null != expander && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

		
		// super.onDestroy ends the worker thread, so any intents still queued are dropped.
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued. A cancel therefore reaches a loader or
	 * expander the worker is still running, instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();

			if (action_cancel.equals(action)) {

				cancelled = true;
				
				if (null != loader) {
					// Unlike onDestroy, this does not check for SAVING, so a loader held for a
					// save is flagged too.
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (null != expander) {
					expander.cancel();
				}
				
				// stopSelf leads to onDestroy, which cancels remaining work except a save.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * onHandleIntent(Intent) is invoked on the worker thread to process the intent. Implementations should return once processing is complete.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();

			if (action_load.equals(action)) {
				
				// Written first, so readStatus reports LOADING while the file is being opened.
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist = null;
				final String filename = intent.getStringExtra(extra_filename);
				// Defaults to one day when the extra is missing; 0 disables the age check.
				final long max_age_millisecs = intent.getLongExtra(extra_max_age_millisecs, DateUtils.DAY_IN_MILLIS);

				if (null == filename || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					// Returns null with status STALE, NOT_FOUND or ERROR_LOADING. A cancelled open
					// returns null with LOADING still set.
					playlist = loadPlaylist(filename, max_age_millisecs);

					// Checked after loading, so a playlist finished despite a cancel is never
					// published.
					if (cancelled || (null != loader && loader.isCancelled())
							|| (null != expander && expander.isCancelled())) {
						
						// This may replace FRESH, since loadPlaylist sets FRESH before this check
						// runs.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null) {
						
						// Notify caller that playlist is loaded.
						if (playlist != null) {
							final Intent loaded_intent = new Intent();
							loaded_intent.setAction(action_broadcast_playlist_loaded);
							loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);

							// Set before sending. LocalBroadcastManager delivers later on the main
							// thread, where receivers can read the playlist through
							// getCurrentPlaylist.
							currentPlaylist = playlist;

							loaded_intent.putExtra(extra_filename, filename);
							loaded_intent.putExtra(extra_playlist_id, playlist.id);
							localBroadcastManager
									.sendBroadcast(loaded_intent);
						}
					}
					else {
						// A null result without cancellation covers stale, not found and read
						// errors. The status extra carries whichever status was set last.
						final Intent not_loaded_intent = new Intent();
						not_loaded_intent
								.setAction(action_broadcast_playlist_not_loaded);
						not_loaded_intent.addCategory(Intent.CATEGORY_DEFAULT);
						not_loaded_intent.putExtra(extra_status,
								status.name());
						not_loaded_intent.putExtra(extra_filename, filename);
						localBroadcastManager
								.sendBroadcast(not_loaded_intent);
					}
				}
			}
			else if (action_expand.equals(action)) {
				
				// Set before the null check, so an expand with no playlist goes EXPANDING and then
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				
				// Local copy, so a setCurrentPlaylist call during expansion does not change the
				// playlist being expanded.
				Playlist current_playlist = currentPlaylist;

				if (null == current_playlist) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// No playlist id is known here, so the error broadcast carries only the
					// status.
					broadcastError(null, null);
				}
				else {
					Playlist playlist = null;
					final String playlist_id = current_playlist.id;
					// Callers must pass all four ids. 0 is never a valid resource id, and
					// getStringArray throws for it.
					int files_resource_id = intent.getIntExtra(extra_files_res_id, 0);
			        int titles_resource_id = intent.getIntExtra(extra_titles_res_id, 0);
			        int descriptions_resource_id = intent.getIntExtra(extra_descriptions_res_id, 0);
			        int track_types_resource_id = intent.getIntExtra(extra_track_types_res_id, 0);

			        final String filename = intent.getStringExtra(extra_filename);
					// Requires the flag and a non-empty name. A null filename passes this test,
					// but savePlaylist then reports ERROR_SAVING.
					final boolean save_after_expanding = !"".equals(filename) && intent.getBooleanExtra(extra_save_after_expanding, false);
					
					// Only a cancel that arrived before this point stops the expand here. A later
					// one goes through expander.cancel() and is seen by the isCancelled check
					// below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current_playlist.id);
						return;
					}
					else {

						if (null != current_playlist) {
							// If Resources is null, playlist stays null, and that case ends as
							// ERROR_EXPANDING below.
							final Resources resources = getResources();

							if (null != resources) {
								// Load files, titles, descriptions, track_types. New
								// expander instance.
								expander = new Playlist.PlaylistExpander(current_playlist.id, current_playlist.name);

								if (null != expander) {

									final String[] files = resources.getStringArray(files_resource_id);
									final String[] titles = resources.getStringArray(titles_resource_id);
									final String[] descriptions = resources.getStringArray(descriptions_resource_id);
									final String[] track_types = resources.getStringArray(track_types_resource_id);

									// The expanded playlist keeps the source playlist's URL,
									// description, author and artwork.
									expander.url = current_playlist.url;
									expander.author = current_playlist.author;
									expander.artwork = current_playlist.artwork;
									expander.description = current_playlist.description;

									playlist = expander.addTracks(files, titles, descriptions, track_types).build();
								}
							}
						}
					}

					// Checked before the playlist is used, so a cancel during build discards the
					// result and keeps currentPlaylist.
					if (null != expander && expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist_id);
					}
					else if (playlist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told before currentPlaylist is replaced below.
						AudioService.onPlaylistExpanded(playlist);
					
						// Notify caller that playlist is expanded.
						if (playlist != null) {
							final Intent expanded_intent = new Intent();
							expanded_intent
									.setAction(action_broadcast_playlist_expanded);
							expanded_intent
									.addCategory(Intent.CATEGORY_DEFAULT);
	
							// Replaced only after AudioService has been told, and before the
							// broadcast goes out.
							currentPlaylist = playlist;
	
							expanded_intent.putExtra(extra_playlist_id,
									playlist.id);
							localBroadcastManager
									.sendBroadcast(expanded_intent);
						}
						
						// The save runs after the expanded broadcast, so receivers see EXPANDED
						// before SAVING and SAVED.
						if (save_after_expanding) {
							savePlaylist(playlist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist_id);
					}
				}
			}
			else if (action_save.equals(action)) {
				
				// SAVING is set even if savePlaylist then rejects its arguments, giving SAVING
				// followed by ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(extra_filename);
				// currentPlaylist may be null, in which case savePlaylist sets ERROR_SAVING and
				// broadcasts an error.
				savePlaylist(currentPlaylist, filename);
			}	
			else if (action_cancel.equals(action)) {
				// Cancellation is handled in onStartCommand().
			}
		}	
	}

	/**
	 * Returns UNKNOWN when no status was ever written. valueOf throws if the stored string is not
	 * a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context_wrapper) {
		
		PlaylistStatus stored = PlaylistStatus.UNKNOWN;
		// Uses the same name as writeStatus, so any component can read the service's last status
		// without holding a reference to it.
		final SharedPreferences shared_prefs = context_wrapper.getSharedPreferences(shared_prefs_name, ContextWrapper.MODE_PRIVATE);
		
		if (null != shared_prefs && shared_prefs.contains(key_playlist_status)) {
			stored = PlaylistStatus.valueOf(shared_prefs.getString(key_playlist_status, PlaylistStatus.UNKNOWN.name()));
		}

		return stored;
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. A cancelled
	 * open sets no new status, so LOADING stays; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long max_age_millisecs) {

		Playlist playlist = null;
		// Collects a failure status so that it is written once after the try block. FRESH is
		// written directly instead.
		PlaylistStatus new_status = null;
		// Each call creates a new loader and replaces the field, so a cancel reaches this load.
		loader = new Playlist.PlaylistLoader();

		if (null != loader) {
			try {
				// Taken before open(), so the time spent reading the file is not counted as age.
				final long now_millis = System.currentTimeMillis();
				boolean stale = false;
				
				// FileNotFoundException extends IOException, so its catch block must stay first; a
				// missing file becomes NOT_FOUND.
				loader.open(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// If max_age_millisecs is 0, then this is treated as unlimited age.
					if (max_age_millisecs > 0 && (now_millis - loader.timestamp < 0 || now_millis - loader.timestamp > max_age_millisecs)) {
						// Example: with a max of 3,600,000, a file saved 2 h earlier gives
						// 7,200,000 > 3,600,000, and a timestamp 5,000 ms ahead gives -5,000 < 0.
						// Both cases are STALE.
						new_status = PlaylistStatus.STALE;
						stale = true;
					}

					if (!stale) {
						playlist = loader.getPlaylist(this);

						// new_status stays null on this path, so the check below does not
						// overwrite FRESH.
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (loader.hasFailed()) {
					new_status = PlaylistStatus.ERROR_LOADING;
				}

			} catch (FileNotFoundException nfe) {
				new_status = PlaylistStatus.NOT_FOUND;

			} catch (IOException e) {
				e.printStackTrace();
				new_status = PlaylistStatus.ERROR_LOADING;
			}
		}
		
		if (null != new_status) {
			setStatus(new_status);
		}

		return playlist;
	}

	public static String getPrefix() {
		// The prefix already ends with a dot, so getPrefix() + "broadcast.ERROR" equals
		// action_broadcast_error. Extra keys use extra_key_prefix and cannot be built from this.
		return manager_prefix;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		// Nothing is written in this case. From the save action the status goes SAVING then
		// ERROR_SAVING; after an expand it goes EXPANDED then ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else 
		{
			setStatus(PlaylistStatus.SAVING);
	
			// Reuses the loader field, so onDestroy sees this saver and skips it while the status
			// is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
	
			if (null != loader) {
				try {
					loader.save(this, filename);
					// SAVED is set only after save returns without throwing.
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
	 * Called only after a successful write, so filename is always non-empty here.
	 */
	private void broadcastSaved(final String filename) {
		
		final Intent saved_intent = new Intent();
		saved_intent.setAction(action_broadcast_playlist_saved);
		saved_intent.addCategory(Intent.CATEGORY_DEFAULT);
		saved_intent.putExtra(extra_filename, filename);
		
		localBroadcastManager.sendBroadcast(
				saved_intent);
	
	}
	
	/**
	 * Updates the field first, then persists, so readStatus callers in other components see each
	 * step.
	 */
	private void setStatus(final PlaylistStatus new_status)
	{
		status = new_status;
		writeStatus(key_playlist_status, new_status);
	}

	private void writeStatus(final String status_key, final PlaylistStatus new_status) {
		
		final SharedPreferences shared_prefs = getSharedPreferences(shared_prefs_name, MODE_PRIVATE);
		
		if (null != shared_prefs) {
			final SharedPreferences.Editor prefs_editor = shared_prefs.edit();
			if (null != prefs_editor) {
				prefs_editor.putString(status_key, new_status.name());
				// commit writes synchronously, which is acceptable because this runs on the worker
				// thread.
				prefs_editor.commit();
			}
		}
	}
	
	/**
	 * The status extra is the value set just before the call. Filename and playlist id are added
	 * only when non-null.
	 */
	private void broadcastError(final String filename, final String playlist_id)
	{
		final Intent error_intent = new Intent();
		error_intent.setAction(action_broadcast_error);
		error_intent.addCategory(Intent.CATEGORY_DEFAULT);
		error_intent.putExtra(extra_status, status.name());
		
		if (null != filename) {
			error_intent.putExtra(extra_filename, filename);
		}
		if (null != playlist_id) {
			error_intent.putExtra(extra_playlist_id, playlist_id);
		}

		localBroadcastManager.sendBroadcast(
				error_intent);
	}
	
	/**
	 * Returns null until a load or expand succeeds or setCurrentPlaylist is called.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context_wrapper) {
		// Reads the stored status, not the field, so it reflects the last value written, even by
		// an earlier service instance.
		return readStatus(context_wrapper) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as loading.
	 */
	static boolean isLoading(final ContextWrapper context_wrapper) {
		final PlaylistStatus status = readStatus(context_wrapper);
		
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * EXPANDING counts as saving as well.
	 */
	static boolean isSaving(final ContextWrapper context_wrapper) {
		final PlaylistStatus status = readStatus(context_wrapper);
		
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Replaces the playlist that the next expand or save acts on.
	 */
	static void setCurrentPlaylist(final Playlist new_playlist) {
		currentPlaylist = new_playlist;
	}


}
