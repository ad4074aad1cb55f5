/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from four string-array resources, and SAVE
 * writes the current playlist to a file. Each job moves the status through setStatus, which keeps
 * it in a field and in SharedPreferences so that readStatus and the isLoading, isSaving and
 * isExpanding helpers can query it from any context. Results go out as local broadcasts whose
 * action names share one prefix. A CANCEL command is caught in onStartCommand on the main thread,
 * which flags the running loader or expander while onHandleIntent is still busy. The loaded or
 * expanded playlist is stored in a static field that other classes read through
 * getCurrentPlaylist.
 */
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
 * A background service that loads, expands and saves playlists in a background thread
 */
public class Audioplayer_1579091200_9b5a8b763b_PlaylistManager extends IntentService {
	/**
	 * Broadcast intent actions.
	 */
	private static final String BC_ACTION = "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091200_9b5a8b763b.PlaylistManager.";
	/**
	 * Every broadcast adds this category, so a receiver's filter must list it for the broadcast to
	 * match.
	 */
	private static final String BC_ACTION_CATEGORY = Intent.CATEGORY_DEFAULT;
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BC_ACTION + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BC_ACTION + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BC_ACTION + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BC_ACTION + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ACTION_ERROR = BC_ACTION + "broadcast.ERROR";

	/**
	 * Service commands: actions and parameters.
	 */
	private static final String COMMAND_ACTION_LOAD = BC_ACTION + "action.LOAD";
	private static final String COMMAND_ACTION_CANCEL = BC_ACTION + "action.CANCEL";
	private static final String COMMAND_ACTION_EXPAND = BC_ACTION + "action.EXPAND";
	private static final String COMMAND_ACTION_SAVE = BC_ACTION + "action.SAVE";

	/**
	 * Keys for both command extras and broadcast extras: STATUS, FILENAME and PLAYLIST_ID are also
	 * put on outgoing broadcasts.
	 */
	private static final String COMMAND_EXTRA_PREFIX = "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.";
	private static final String COMMAND_EXTRA_STATUS = COMMAND_EXTRA_PREFIX + "STATUS";
	private static final String COMMAND_EXTRA_FILENAME = COMMAND_EXTRA_PREFIX + "FILENAME";
	private static final String COMMAND_EXTRA_MAX_AGE_MILLISECS = COMMAND_EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String COMMAND_EXTRA_PLAYLIST_ID = COMMAND_EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String COMMAND_EXTRA_FILES_RES_ID = COMMAND_EXTRA_PREFIX + "FILES_RES_ID";
	private static final String COMMAND_EXTRA_TITLES_RES_ID = COMMAND_EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String COMMAND_EXTRA_DESCRIPTIONS_RES_ID = COMMAND_EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String COMMAND_EXTRA_TRACK_TYPES_RES_ID = COMMAND_EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String COMMAND_EXTRA_SAVE_AFTER_EXPANDING = COMMAND_EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";


	/**
	 * The current playlist, kept in a static field that is handled by this service.
	 */
	private static Playlist currentPlaylist;
	/**
	 * The same preferences file is written by saveStatus and read by the static readStatus, which
	 * is how callers outside the service see the job status.
	 */
	private static final String PLAYLIST_STATUS_PREF_FILENAME = "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091200_9b5a8b763b.PlaylistManager";
	private static final String PLAYLIST_COMMAND_STATUS_PREF_KEY = "STATUS";

	/**
	 * Set in onCreate; it is used by every broadcast helper, so broadcasts go only to receivers in
	 * this app process.
	 */
	private LocalBroadcastManager broadcastManager;

	// internal state variables
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a CANCEL command and checked by LOAD after loading and by EXPAND before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Read by the broadcast helpers to put the current status name on error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Get playlist status from the preferences (stored by {@link #setStatus(PlaylistStatus)})
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// With no stored key the result stays UNKNOWN; the stored string always comes from
		// status.name() in setStatus, so valueOf maps it back to the same constant.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_STATUS_PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PLAYLIST_COMMAND_STATUS_PREF_KEY)) {
				String name = prefs.getString(PLAYLIST_COMMAND_STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(name);
			}
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading, so a caller waiting for a load also waits while an expand
	 * runs.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus stored = readStatus(context);
		return stored == PlaylistStatus.LOADING || stored == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, because an expand may end by saving its result.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus stored = readStatus(context);
		return stored == PlaylistStatus.SAVING || stored == PlaylistStatus.EXPANDING;
	}

	public Audioplayer_1579091200_9b5a8b763b_PlaylistManager() {
		super("Audioplayer_1579091200_9b5a8b763b_PlaylistManager");
	}

	public static String getActionPrefix() {
		return BC_ACTION;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted whatever its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent msgIntent = new Intent(COMMAND_ACTION_LOAD, null, context, Audioplayer_1579091200_9b5a8b763b_PlaylistManager.class);
		msgIntent.putExtra(COMMAND_EXTRA_FILENAME, filename);
		msgIntent.putExtra(COMMAND_EXTRA_MAX_AGE_MILLISECS, 0L);
		return msgIntent;
	}

	/**
	 * A null playlist, null filename or empty filename sets ERROR_SAVING and broadcasts an error
	 * without touching the loader; otherwise SAVED or ERROR_SAVING is set before the matching
	 * broadcast, so that broadcast carries the final status.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Stored in the field rather than a local so that onStartCommand and onDestroy can reach
		// the loader that is saving.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns a playlist only on the FRESH path; every other outcome returns null and leaves its
	 * reason in status for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsec) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is read before open so that the time spent opening the file does not
				// count toward the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// A cancelled load leaves the status at LOADING, a failed one sets ERROR_LOADING.
				if (!loader.isCancelled()&&!loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A positive max age marks the file stale if its timestamp lies in the future
					// or is too old, e.g. max 86,400,000 ms and age 90,000,000 ms gives STALE,
					// while age 3,600,000 ms gives FRESH.
					if (maxAgeMsec > 0 && (age < 0 || age > maxAgeMsec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent makes the playlist current
						// and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught first because it is a subclass of IOException;
				// swapping the catch blocks would report missing files as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PLAYLIST_STATUS_PREF_FILENAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();

			if (prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the stored status is current by the time the
				// following broadcast is sent.
				prefsEditor.commit();
			}
		}
	}

	private void setStatus(PlaylistStatus status) {
		// Callers must set the status before calling broadcastError, which sends the field's
		// value.
		this.status = status;
		saveStatus(PLAYLIST_COMMAND_STATUS_PREF_KEY, status);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ACTION_ERROR);
		bcastIntent.addCategory(BC_ACTION_CATEGORY);
		bcastIntent.putExtra(COMMAND_EXTRA_STATUS, status.name());
		if (filename != null) bcastIntent.putExtra(COMMAND_EXTRA_FILENAME, filename);
		if (playlistId != null) bcastIntent.putExtra(COMMAND_EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(bcastIntent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent bcastIntent = new Intent();
		bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
		bcastIntent.addCategory(BC_ACTION_CATEGORY);
		bcastIntent.putExtra(COMMAND_EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(bcastIntent);
	}

	/**
	 * Get the current playlist.
	 *
	 * @return The current playlist. Can be null if there is no loaded playlist yet.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any command is handled, since every broadcast uses this manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// the job that is running now instead of waiting behind it in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if (COMMAND_ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null) expander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass and reaches onHandleIntent later,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While a save is in progress the loader is not marked cancelled, so the save underway can
		// finish; a running or pending expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isLoading() || loader.isSaving())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;

		String action = intent.getAction();

		if (COMMAND_ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			String filename = intent.getStringExtra(COMMAND_EXTRA_FILENAME);
			// Without the extra the age limit defaults to one day (86,400,000 ms);
			// createLoadIntent always passes 0 instead.
			long maxAgeMsec = intent.getLongExtra(COMMAND_EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);  // 1 day
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

            Playlist playlist = loadPlaylist(filename, maxAgeMsec);

            // A cancel that arrives during the load overrides whatever status loadPlaylist set and
            // is reported as CANCELLED_LOADING.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The status sent here is STALE, NOT_FOUND or ERROR_LOADING.
            if (playlist == null) {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                bcastIntent.addCategory(BC_ACTION_CATEGORY);
                bcastIntent.putExtra(COMMAND_EXTRA_STATUS, status.name());
                bcastIntent.putExtra(COMMAND_EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(bcastIntent);
                return;
            }

            if (playlist != null) {
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                bcastIntent.addCategory(BC_ACTION_CATEGORY);
                // The playlist becomes current before the broadcast is sent, so a receiver that
                // calls getCurrentPlaylist sees the new one.
                setCurrentPlaylist(playlist);
                bcastIntent.putExtra(COMMAND_EXTRA_FILENAME, filename);
                bcastIntent.putExtra(COMMAND_EXTRA_PLAYLIST_ID, playlist.id);

                broadcastManager.sendBroadcast(bcastIntent);
            }
        } else if (COMMAND_ACTION_EXPAND.equals(action)) {
			// Expansion always starts from the current playlist, so a LOAD must have finished
			// before an EXPAND can succeed.
			setStatus(PlaylistStatus.EXPANDING);
			// Get extras and prepare config
			Playlist inputPlaylist = getCurrentPlaylist();
			Playlist expandedPlaylist = null;
			String originPlaylistId;
			int filesResId;
			int titlesResId;
			int descriptionsResId;
			int trackTypesResId;
			String filename;
			boolean saveAfterExpand;

			if (inputPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			originPlaylistId = inputPlaylist.id;
			// Each of the four array ids reads as 0 when its extra is missing, so the command must
			// carry all of them.
			filesResId = intent.getIntExtra(COMMAND_EXTRA_FILES_RES_ID, 0);
			titlesResId = intent.getIntExtra(COMMAND_EXTRA_TITLES_RES_ID, 0);
			descriptionsResId = intent.getIntExtra(COMMAND_EXTRA_DESCRIPTIONS_RES_ID, 0);
			trackTypesResId = intent.getIntExtra(COMMAND_EXTRA_TRACK_TYPES_RES_ID, 0);
			filename = intent.getStringExtra(COMMAND_EXTRA_FILENAME);
			// An empty filename turns off saving; a null filename does not, and savePlaylist then
			// reports ERROR_SAVING.
			saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(COMMAND_EXTRA_SAVE_AFTER_EXPANDING, false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, inputPlaylist.id);
				return;
			} else {
				Resources res = inputPlaylist != null ? getResources() : null;
				if (res != null) {
					// The expander keeps the input playlist's id and name, so the expanded
					// playlist is still broadcast under that id.
					expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.name);
					if (expander != null) {
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);

						// Copying these keeps the input playlist's description, author, artwork
						// and url on the expanded playlist.
						expander.description = inputPlaylist.description;
						expander.author = inputPlaylist.author;
						expander.artwork = inputPlaylist.artwork;
						expander.url = inputPlaylist.url;

						// expand playlist files based on entries loaded from resources.
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}

			// A cancel that reaches the expander while addTracks runs is reported as
			// CANCELLED_EXPANDING even if build returned a playlist.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originPlaylistId);
				return;
			}

			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

				// AudioService gets the expanded playlist; the broadcast below makes it current.
				AudioService.onPlaylistExpanded(expandedPlaylist);

				if (expandedPlaylist != null) {
					Intent bcastIntent = new Intent();
					bcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
					bcastIntent.addCategory(BC_ACTION_CATEGORY);
					// Set before the expanded broadcast, as in the LOAD path, so receivers see the
					// expanded playlist as current.
					setCurrentPlaylist(expandedPlaylist);
					bcastIntent.putExtra(COMMAND_EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcastManager.sendBroadcast(bcastIntent);
				}

				// Save the expanded playlist if requested
				if (saveAfterExpand) {
					// Saving runs after the EXPANDED broadcast on the same worker thread and ends
					// with SAVED or ERROR_SAVING.
					savePlaylist(expandedPlaylist, filename);
				}

			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originPlaylistId);
			}
        } else if (COMMAND_ACTION_SAVE.equals(action)) {
			// Set before the current playlist is read, so the stored status already shows SAVING
			// even when savePlaylist rejects its input.
			setStatus(PlaylistStatus.SAVING);

			// Get extras and prepare config
			Playlist playlist = getCurrentPlaylist();
			String filename = intent.getStringExtra(COMMAND_EXTRA_FILENAME);
			savePlaylist(playlist, filename);
        } else if (COMMAND_ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
        }
	}
}
