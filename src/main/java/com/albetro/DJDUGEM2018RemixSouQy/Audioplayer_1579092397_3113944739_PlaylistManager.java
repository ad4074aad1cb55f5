/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * writes it into this service's private SharedPreferences so the static readStatus and is… helpers
 * can query progress from any Context without a service instance. The static currentPlaylist links
 * the actions: a successful load sets it, expand reads it and replaces it with the expanded
 * result, and save writes whichever playlist it holds. Cancel requests are caught in
 * onStartCommand on the main thread and reach the worker through volatile fields.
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

public class Audioplayer_1579092397_3113944739_PlaylistManager extends IntentService {

    /**
     * Mirrors the last status written to preferences; broadcastError and the not-loaded broadcast
     * read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread; the only
	 * assignment sets it to true, so once set it holds for the rest of this instance.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Static so the playlist outlives a single service instance; it can be set by a successful
     * LOAD or EXPAND and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager; 

    public Audioplayer_1579092397_3113944739_PlaylistManager() {
        super("Audioplayer_1579092397_3113944739_PlaylistManager");
    }

	/**
	 * Both steps are needed: the field feeds broadcasts from this instance, and the preference
	 * feeds readStatus callers elsewhere.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFERENCES_STATUS, status);
	}

   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, since that check only runs when
    * maxAgeMillis > 0; LOAD intents built without this extra get the 24-hour default instead.
    */
   static Intent createLoadIntent(Context context, String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579092397_3113944739_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private static final String ACTION_LOAD = "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579092397_3113944739.PlaylistManager.action.LOAD";

    private static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int before being widened to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

	/**
	 * Returns a playlist only when it opened, was not cancelled, did not fail and passed the age
	 * check; stale, missing, failed and cancelled loads all return null, and every case except
	 * cancellation records a status the caller can broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
    	if (playlistLoader != null) {
    		try {
                // Taken before open so the age is measured from when the request began, not after
                // a slow read.
                long now = System.currentTimeMillis();
    			playlistLoader.open(this, filename);
    			// A failed load sets ERROR_LOADING. A cancelled one returns null without changing
    			// status, so the caller's LOADING stays until the cancellation check replaces it.
    			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
    				if (playlistLoader.hasFailed()) {
    					setStatus(PlaylistStatus.ERROR_LOADING);
    				}
    				return playlist;
    			}
                // Example: with maxAgeMillis 86,400,000 and a file stamped 25 hours ago, age is
                // 90,000,000, so status becomes STALE and null is returned; a timestamp in the
                // future gives a negative age and is also treated as stale.
                long age = now - playlistLoader.timestamp;
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
	   				playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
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
     * Falls back to UNKNOWN when no status has been saved yet; a stored string that matches no
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREFERENCES_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
	}

	/**
	 * Returns the preferences file name with a trailing dot appended.
	 */
	public static String getPreferencesName() {
		return PREFERENCES_NAME + ".";
	}

	private static final String PREFERENCES_NAME = "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579092397_3113944739.PlaylistManager";

	private static final String PREFERENCES_STATUS = "STATUS";

    static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audioplayer_1579092397_3113944739_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Null playlist, null filename or an empty filename skip straight to ERROR_SAVING; success
	 * returns early after the SAVED broadcast, while an IOException falls through to the same
	 * error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
    	if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
	    		try {
	    			playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					return;
	        	} catch (IOException e) {
	        		e.printStackTrace();
	        	}
			}
        }
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    private static final String ACTION_SAVE = "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579092397_3113944739.PlaylistManager.action.SAVE";

	public static final String ACTION_CANCEL = "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579092397_3113944739.PlaylistManager.action.CANCEL";

    private static final String ACTION_EXPAND = "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579092397_3113944739.PlaylistManager.action.EXPAND";

	public static final String EXTRA_FILES_RES_ID = "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_LOADED =
			"com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579092397_3113944739.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579092397_3113944739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579092397_3113944739.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED =
			"com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579092397_3113944739.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR =
			"com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579092397_3113944739.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME =
			"com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_STATUS =
    		"com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.STATUS";
    
    public static final String EXTRA_PLAYLIST_ID =
    		"com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * commit writes synchronously, so the new status is persisted before setStatus returns and a
     * readStatus call made right after sees it.
     */
    private void saveStatus(String preference, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
            	preferencesEditor.putString(preference, status.name());
            	preferencesEditor.commit();
            }
        }
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the current status name so receivers can tell which failure or cancellation occurred;
	 * filename and playlist ID are attached only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, not the field, so they reflect whatever instance
	 * last wrote it.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here because every broadcast helper and onHandleIntent send through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A load or save still in progress is marked CANCELLED unless status is SAVING, so a save is
	 * left to run; a pending or running expansion is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null) {
				if (playlistLoader.isLoading() || playlistLoader.isSaving()) {
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
    			setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to 24 hours when the extra is absent, unlike intents from
                // createLoadIntent, which send 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                if ((filename == null) || "".equals(filename)) {
        			setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
        			// Checked before the result, so a cancel that arrives after a successful load
        			// still reports CANCELLED_LOADING and leaves currentPlaylist unchanged.
        			if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            			setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
        			} else if (playlist == null) {
        				final Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        				broadcastManager.sendBroadcast(broadcastIntent);
        			} else if (playlist != null) {
        				final Intent broadcastIntent = new Intent();
        				broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        				// Set before the broadcast so receivers that call getCurrentPlaylist see
        				// the new playlist.
        				Audioplayer_1579092397_3113944739_PlaylistManager.currentPlaylist = playlist; 
        		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        				broadcastManager.sendBroadcast(broadcastIntent);
        			}
        		}
            } else if (ACTION_EXPAND.equals(action)) {
    			setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the playlist already held in currentPlaylist, so a LOAD or
                // setCurrentPlaylist has to come first.
                final Playlist playlist = currentPlaylist;
                if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                	broadcastError(null, null);
                } else {
                    final String playlistId = playlist.id;
                    Playlist expandedPlaylist = null;
                    // All four array IDs must be supplied; with the default 0, getStringArray
                    // finds no resource and throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off here; a null filename still lets the flag
                    // through, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    // Checks for a cancel that arrived before the resource arrays are read.
                    if (cancelled) {
            			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
                    } else {
                    	Resources resources = getResources();
                    	if (resources != null) {
                    		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    		if (playlistExpander != null) {
                    			String[] files = resources.getStringArray(filesResId);
                    			String[] titles = resources.getStringArray(titlesResId);
                    			String[] descriptions = resources.getStringArray(descriptionsResId);
            					String[] trackTypes = resources.getStringArray(trackTypesResId);
                    			// Copies the source playlist's metadata so the built playlist
                    			// keeps it alongside the added tracks.
                    			playlistExpander.author = playlist.author;
                    			playlistExpander.url = playlist.url;
                    			playlistExpander.description = playlist.description;
                    			playlistExpander.artwork = playlist.artwork;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                    		}
                    	}
                    }
        			// A cancel during the build takes precedence even if a playlist was produced.
        			if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
    	    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
            		} else if (expandedPlaylist != null) {
            			// Order matters: status, AudioService, currentPlaylist and the broadcast
            			// are all updated before the optional save, which then writes the expanded
            			// playlist.
            			setStatus(PlaylistStatus.EXPANDED);
            			AudioService.onPlaylistExpanded(expandedPlaylist);
         				final Intent broadcastIntent = new Intent();
            			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			Audioplayer_1579092397_3113944739_PlaylistManager.currentPlaylist = expandedPlaylist; 
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                        	savePlaylist(expandedPlaylist, filename);
                        }
            		} else {
            			setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
            		}
                }
            } else if (ACTION_SAVE.equals(action)) {
    			// Saves whatever currentPlaylist holds; savePlaylist sets SAVING again itself, and
    			// a null playlist ends in ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent joins the worker queue, so a cancel reaches
    	// the current load or expansion while it is still running instead of waiting behind it.
    	if (intent != null) {
    		String action = intent.getAction();
    		if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
    			if (playlistExpander != null) {
        			playlistExpander.cancel();
    			}
                stopSelf();
    		}
    	}
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
