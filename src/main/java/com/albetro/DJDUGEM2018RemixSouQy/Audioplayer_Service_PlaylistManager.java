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
 * The PlaylistManager loads, expands and saves playlists.
 *
 * The work is done asynchronously to the UI. Callers interact with the
 * service by sending (and possibly canceling) Intents with the desired action
 * (e.g. "load", "expand", "save", "cancel") and responses are broadcast back
 * locally. These responses provide status updates that allow the UI to
 * inform the user.
 */
public class Audioplayer_Service_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast name is built from this prefix, so changing it renames all of
     * them. Senders and receivers must be changed with it. EXTRA_PREFIX is not built from it.
     */
    static final String ACTION_PREFIX =
                     "com.examplemaker.DJDUGEM2018RemixSouQy.Audioplayer_1579091496_63ddde16cb.PlaylistManager.";

    /**
     * An Intent Action String that indicates a playlist load should start.
     */
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    
    /**
     * An Intent Action String that indicates a playlist save should start.
     */
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    
    /**
     * An Intent Action String that indicates playlist expansion should start when
     * a playlist has been readied in the Service's memory.
     */
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    
    /**
     * An Intent Action String that indicates the current load, save or expand operation should cancel.
     */
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    
    /**
     * The prefix for any Intent Extras this Service uses.
     */
    public static final String EXTRA_PREFIX = 
                               "com.examplemaker.DJDUGEM2018RemixSouQy.PlaylistManager.extra.";

    /**
     * Extra for a FILENAME
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    
    /**
     * Extra for a Playlist ID
     */
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Extra for max age of a saved playlist (in milliseconds)
     */
    public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    
    /**
     * Extra for status queries.
     */
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    /**
     * Extra for the string array resource ID of the files array to expand
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    
    /**
     * Extra for the string array resource ID of the titles array to expand
     */
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    
    /**
     * Extra for the string array resource ID of the descriptions array to expand
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    
    /**
     * Extra for the string array resource ID of the track types array to expand
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    
    /**
     * Extra requesting that the playlist is saved after it has been expanded.
     */
    public static final String EXTRA_SAVE_AFTER_EXPAND = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * The prefix for any Broadcast Actions this Service uses.
     */
    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    
    /**
     * When a playlist is loaded, a broadcast with this ACTION is sent out.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";

    /**
     * When a playlist is NOT loaded, e.g. it is stale or missing, a broadcast
     * with this ACTION is sent out.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    
    /**
     * After a playlist is expanded and valid data is in memory, a broadcast with this
     * ACTION is sent out.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    
    /**
     * When a playlist is saved, a broadcast with this ACTION is sent out. 
     */
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    
    /**
     * When there is an error in any of the PlaylistManager operations above, a
     * broadcast with this ACTION is sent out.
     */
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Keep the last loaded playlist in memory.
     */
    private static Playlist loadedPlaylist = null;

    /** Task that loads or saves the Playlist file */
    private volatile Playlist.PlaylistLoader fileTask;
    
    /** Expander task */
    private volatile Playlist.PlaylistExpander expandTask;
    
    /** Set if this Playlist service gets a cancel request. If it has, we'll need to
     * stop working and exit quickly. */
    private volatile boolean cancelled = false;
    
    /** Status of the Playlist */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /** Broadcasts for other Activities and Services */
    private LocalBroadcastManager broadcaster;

    /**
     * Create an instance of this Service that can be used with startService.
     */
    public Audioplayer_Service_PlaylistManager() {
        // IntentService uses this name for its worker thread. Intents are handled one at a time,
        // in order, on that thread.
        super("Audioplayer_1579091496_63ddde16cb_PlaylistManager");
    }

    /**
     * Get an Intent that will start the PlaylistManager when called with Context.start 
     * @param context A Context for the intent.
     * @param filename The name of the playlist to load.
     * @return An intent that you can pass to start()
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, 
                              null,
                              context,
                              Audioplayer_Service_PlaylistManager.class );
        intent.putExtra(EXTRA_FILENAME, filename);
        
        // A max age of 0 disables the freshness check
        intent.putExtra(EXTRA_MAX_AGE, 0l);
        return intent;
    }
    
    /**
     * Read the status of the service.
     * 
     * Should not be called on the UI thread.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Stays UNKNOWN when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        // This file name and the "STATUS" key must match the ones used in saveStatusPref, or
        // changes made by the service are not seen here.
        SharedPreferences prefs = context.getSharedPreferences(
            "com.examplemaker.DJDUGEM2018RemixSouQy.Audioplayer_1579091496_63ddde16cb.PlaylistManager", 
            Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String stored = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored name matches no
                // PlaylistStatus constant. Renaming a constant breaks reads of values that were
                // saved earlier.
                status = PlaylistStatus.valueOf(stored);
            }
        }
        return status;
    }
    
    /**
     * Get the prefix used by PlaylistManager for Intent Actions
     * @return A String with the prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    /**
     * Replace the playlist kept in memory.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        // The playlist is held in a static field, so it outlives a single service instance. It is
        // what EXPAND and SAVE work on.
        loadedPlaylist = playlist;
    }
    
    /**
     * Get the currently loaded Playlist.
     * @return A Playlist
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Test if the PlayList service is loading the Playlist right now.
     * @param ctx A ContextWrapper for shared preferences
     * @return true if loading, false otherwise
     */
    static boolean isLoading(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        // EXPANDING counts as loading here, and also as saving in isSaving.
        return(status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * Test if the PlayList service is expanding the Playlist right now.
     * @param ctx A ContextWrapper for shared preferences
     * @return true if expanding, false otherwise
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return(readStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns true for SAVING and also for EXPANDING, because an expansion may end with a save.
     */
    static boolean isSaving(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return(status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method uses this, so it must be set before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Cancel running tasks, unless a save is in progress.
        if (status != PlaylistStatus.SAVING) {
            if (fileTask != null) {
                if (fileTask.isLoading() ||
                    fileTask.isSaving()) {
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is always cancelled, even while a save is in progress.
        if (expandTask != null) {
            if (expandTask.isPending() ||
                expandTask.isRunning()) {
                expandTask.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Check for Action
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread before the intent joins the queue. A cancel therefore
            // reaches a task already running on the worker thread instead of waiting behind it.
            // The flag is never cleared, so it also covers any intents still queued in this
            // instance.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileTask != null) {
                    fileTask.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expandTask != null) {
                    expandTask.cancel();
                }
                
                // If the service has already been started and is then canceled,
                // stopSelf will cause it to clean up.
                stopSelf();
            } 
        }
        // The cancel intent is still queued. onHandleIntent ignores it there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                
                // Reset the status
                setStatus( PlaylistStatus.LOADING );
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                
                // Default max age is one day.
                final long maxAge = 
                         intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
                
                // A missing or empty filename fails at once, without touching the loader.
                if (filename == null || "".equals(filename)) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null);
                }
                else {
                
                    // Load the playlist. If it is too old or can't be read,
                    // null is returned.
                    Playlist loaded = this.loadPlaylist(filename, maxAge);

                    // Report a cancel first, e.g. one made by onDestroy() above.
                    if (cancelled || 
                        (fileTask != null &&
                         fileTask.isCancelled()) ||
                         (expandTask != null &&
                          expandTask.isCancelled())) {
                        // A cancelled load also returns null, so cancellation has to be checked
                        // before the null case.
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError(filename, null);
                    }
                    else if (loaded == null){
                        Intent notLoaded = new Intent();
                        notLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status says why nothing was loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        notLoaded.putExtra(EXTRA_STATUS, status.name());
                        notLoaded.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoaded);
                    }
                    else {
                        // The static loadedPlaylist is only replaced inside
                        // broadcastPlaylistLoaded.
                        broadcastPlaylistLoaded(filename, loaded);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus( PlaylistStatus.EXPANDING );
                // Reads the static playlist once, so a replacement during the expansion does not
                // mix two playlists. initialId keeps the id for the error broadcasts.
                Playlist initialPlaylist = loadedPlaylist;
                if (initialPlaylist == null) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, null);
                    return;
                }
                String initialId = initialPlaylist.id;
                // All four IDs must be supplied. 0 is not a valid resource ID, and
                // getStringArray(0) throws Resources.NotFoundException.
                int  filesResId = intent.getIntExtra(
                                 EXTRA_FILES_RES_ID, 0);
                int  titlesResId = intent.getIntExtra(
                                 EXTRA_TITLES_RES_ID, 0);
                int  descriptionsResId = intent.getIntExtra(
                                 EXTRA_DESCRIPTIONS_RES_ID, 0);
                int  trackTypesResId = intent.getIntExtra(
                                 EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test. savePlaylist then rejects it and reports
                // ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false);
                }
                
                // Expand the playlist
                Playlist expanded = null;
    
                // First check if we've been canceled
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, initialPlaylist.id);
                    return;
                }
                else {
                    // Next check if we've got a playlist
                    if (initialPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Instantiate the expander
                            if (initialPlaylist != null) {
                                expandTask = new Playlist.PlaylistExpander(
                                    initialPlaylist.id,
                                    initialPlaylist.name);
                            }
                            if (expandTask != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Set the optional fields of the playlist expanded
                                expandTask.description = initialPlaylist.description;
                                expandTask.url = initialPlaylist.url;
                                expandTask.author = initialPlaylist.author;
                                expandTask.artwork = initialPlaylist.artwork;
                                // Expand
                                expanded = expandTask.addTracks(
                                               files,
                                               titles,
                                               descriptions,
                                               trackTypes).build();
                            }
                        }
                    }
                }
                
                // First check if the task has been cancelled, this is a plausible
                // condition considering it can be cancelled by the
                // user clicking Cancel in an AlertDialog.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                    broadcastError(null, initialId);
                }
                else if (expanded != null) {
                    setStatus( PlaylistStatus.EXPANDED );

                    // AudioService receives the expanded playlist. The broadcast below carries it
                    // too and stores it as loadedPlaylist.
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    
                    // Save the playlist with all the tracks expanded
                    if (saveAfterExpanding) {
                        // Runs after the EXPANDED broadcast, so receivers see EXPANDED before
                        // SAVING and SAVED.
                        savePlaylist(expanded, filename);
                    }
                }
                else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, initialId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus( PlaylistStatus.SAVING );
                // Saves whatever playlist is in memory. When none is loaded, the result is
                // ERROR_SAVING.
                String filename     = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(loadedPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Do nothing here other than allow this intent to enter the queue.
                
                // onStartCommand() already handled this ACTION.
            }
        }
    }

    /**
     * Load the playlist from a file and convert it to an in memory data structure.
     * @param filename The name of the file to be loaded.
     * @param maxAge The maximum age the saved playlist (if it exists) can be in milliseconds.
     * @return An in memory playlist data structure or null if there is an error.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        // A new loader for each load, so a cancel always targets the current task.
        fileTask = new Playlist.PlaylistLoader();
        if (fileTask != null) {
            try {
                // The time is taken before reading, so the time spent loading does not add to the
                // age.
                long startTime = System.currentTimeMillis();

                fileTask.open(this, filename);

                // A cancelled or failed load returns null. A failed one sets ERROR_LOADING; a
                // cancelled one leaves the status unchanged.
                if (fileTask.isCancelled() ||
                    fileTask.hasFailed()) {
                    if (fileTask.hasFailed()) {
                        setStatus( PlaylistStatus.ERROR_LOADING );
                    }
                }
                else {
                    boolean doPlaylistLoad = true;

                    // Check if data is fresh enough to be loaded. A max age
                    // of 0 skips this check.
                    long age = startTime - fileTask.timestamp;
                    // Example with maxAge 86400000: a file stamped 86400001 ms before startTime is
                    // STALE. A timestamp later than startTime (age < 0) is also treated as stale.
                    if (maxAge > 0 && 
                       (age < 0 || age > maxAge)) {
                        doPlaylistLoad = false;
                        setStatus( PlaylistStatus.STALE );
                    }

                    // Load the existing playlist.
                    if (doPlaylistLoad) {
                        playlist = fileTask.getPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );

                        // AudioService is told about every fresh load, before the LOADED broadcast
                        // goes out.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // before the next one or it is never reached.
                this.setStatus( PlaylistStatus.NOT_FOUND );
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return( playlist );
    }

    /**
     * Save the playlist to a file, then broadcast its status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename goes straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus( PlaylistStatus.SAVING );
            // While the status is SAVING, onDestroy leaves this task running.
            fileTask = new Playlist.PlaylistLoader(playlist);
            if (fileTask != null) {
                try {
                    fileTask.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    broadcastPlaylistSaved(filename);
                    // Returning here keeps a successful save from falling through to the error
                    // status.
                    return;
                }
                catch (IOException e) {     
                    e.printStackTrace();
                }
            }
        }
        // Reached when the arguments are invalid or saving failed
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError(filename, null);
    }
    
    /**
     * Set the status and save it to preferences.
     * 
     * Should NOT be called on the UI thread.
     */
    private void setStatus( PlaylistStatus newStatus) {
        // The status is also persisted so that readStatus in other components sees it. The
        // synchronous commit is why this must stay off the UI thread.
        status = newStatus;
        saveStatusPref("STATUS", status);
    }

    /**
     * After the playlist has been loaded from a file, broadcast the
     * PLAYLIST_LOADED action.
     * @param filename A String containing the name of the file that was loaded
     * @param playlist The Playlist that was loaded
     */
    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction( BROADCAST_PLAYLIST_LOADED );
            // Receivers' IntentFilters must include CATEGORY_DEFAULT to match these broadcasts.
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // The stored playlist is replaced only when it is non-null.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    /**
     * After the playlist has been expanded, broadcast the
     * PLAYLIST_EXPANDED action.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction( BROADCAST_PLAYLIST_EXPANDED );
            intent.addCategory( Intent.CATEGORY_DEFAULT );
            // After this, a later SAVE writes the expanded playlist.
            loadedPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction( BROADCAST_PLAYLIST_SAVED );
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory( Intent.CATEGORY_DEFAULT );
        // The status set just before this call tells receivers which operation failed and how.
        intent.putExtra( EXTRA_STATUS, status.name() );
        
        // The filename and id are added only when known, so receivers must allow for either extra
        // being missing.
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }
    
    private void saveStatusPref(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(
            "com.examplemaker.DJDUGEM2018RemixSouQy.Audioplayer_1579091496_63ddde16cb.PlaylistManager", 
            Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously before returning, so a readStatus call made
                // afterwards sees the new value.
                editor.commit();
            }
        }
    }
}
