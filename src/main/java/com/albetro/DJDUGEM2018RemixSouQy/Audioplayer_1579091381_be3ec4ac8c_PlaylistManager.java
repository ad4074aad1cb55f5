/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once from onStartCommand on the main thread. Each request
 * moves a PlaylistStatus through steps such as LOADING then FRESH, and writes each step to shared
 * preferences so the static readStatus helpers can report it without a service instance. Results
 * go out as local broadcasts whose action tells loaded, not loaded, expanded, saved or error, with
 * extras for the status name, filename and playlist id. A loaded or expanded playlist is kept in a
 * static field that expand and save requests read, so one of those has to have succeeded before an
 * expand or save has a playlist to work on.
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

public class Audioplayer_1579091381_be3ec4ac8c_PlaylistManager extends IntentService {
    /**
     * Shared by every instance of the service. It is set by broadcastLoad and broadcastExpand or
     * by setCurrentPlaylist, and read by the EXPAND and SAVE branches.
     */
    private static Playlist currentPlaylist;

    /**
     * These are replaced on the worker thread but read and changed from the main thread in
     * onStartCommand and onDestroy; volatile lets the main thread reach the loader or expander
     * that is in use now.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Only a cancel request sets this, and nothing in this class clears it, so it holds for the
     * rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Serves both as the shared preferences file name and as the start of every ACTION_ string
     * below.
     */
    private static final String PREF_NAME = "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091381_be3ec4ac8c.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String ACTION_LOAD =
            "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091381_be3ec4ac8c.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091381_be3ec4ac8c.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091381_be3ec4ac8c.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091381_be3ec4ac8c.PlaylistManager.action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091381_be3ec4ac8c.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091381_be3ec4ac8c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091381_be3ec4ac8c.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED =
            "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091381_be3ec4ac8c.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_ERROR =
            "com.sampledev.DJDUGEM2018RemixSouQy.Audioplayer_1579091381_be3ec4ac8c.PlaylistManager.broadcast.ERROR";
    /**
     * The EXTRA_ keys use a shorter prefix than the actions, so they do not begin with
     * getActionPrefix().
     */
    private static final String EXTRA_FILENAME =
            "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID =
            "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS =
            "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.sampledev.DJDUGEM2018RemixSouQy.PlaylistManager.extra.PLAYLIST_ID";
    private android.support.v4.content.LocalBroadcastManager broadcaster;


    /**
     * Each ACTION_ constant, request or broadcast, begins with this prefix.
     */
    public static String getActionPrefix () {
        return PREF_NAME + ".";
    }


    public Audioplayer_1579091381_be3ec4ac8c_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super(Audioplayer_1579091381_be3ec4ac8c_PlaylistManager.class.getSimpleName());
        // Each new instance starts at UNKNOWN; the value stored in preferences is not read back
        // here.
        status = PlaylistStatus.UNKNOWN;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        // Each broadcast helper sends through this, so it must be set before onHandleIntent runs.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }


    // Stop any load or expansion that is still running
    @Override
    public void onDestroy () {
        // While status is SAVING the loader is writing the file and is left alone; in other states
        // a loading or saving loader is marked CANCELLED.
        if (status != PlaylistStatus.SAVING  &&  loader != null) {
            if (loader.isLoading()  ||  loader.isSaving())
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null  &&  (expander.isPending()  ||  expander.isRunning()))
            expander.cancel();

        // The flags are set before super.onDestroy so work still running on the worker thread can
        // see them through isCancelled.
        super.onDestroy();
    }


    // A cancel request is handled here so it does not wait behind queued intents
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The cancel intent still goes on to super and is queued, but onHandleIntent has no
            // branch for it and ignores it there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a load built here accepts a
     * file of any age; the one-day limit applies only when the extra is absent.
     */
    static Intent buildLoadIntent (Context ctx, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audioplayer_1579091381_be3ec4ac8c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    @Override
    protected void onHandleIntent (Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work so isLoadingOrExpanding reports true while the
                // file is read.
                status = PlaylistStatus.LOADING;
                storeStatus(PREF_STATUS, status);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, the limit is one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name ends with ERROR_LOADING; when null, the error broadcast
                // carries no filename extra.
                if (filename == null  ||  "".equals(filename)) {
                    status = PlaylistStatus.ERROR_LOADING;
                    storeStatus(PREF_STATUS, status);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                // This check runs after loading, so a playlist already read, and already passed to
                // AudioService.onPlaylistLoaded inside loadPlaylist, is dropped without becoming
                // current if a cancel arrived meanwhile.
                if (cancelled  ||
                        (loader != null  &&  loader.isCancelled()  ||
                                expander != null  &&  expander.isCancelled())) {
                    status = PlaylistStatus.CANCELLED_LOADING;
                    storeStatus(PREF_STATUS, status);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null)
                    broadcastLoad(filename, playlist);
                else {
                    // status here is what loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    Intent broadcast = new Intent();
                    broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers tell the failure reasons apart only by this status name.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcast);
                }
            }

            else if (ACTION_EXPAND.equals(action)) {
                status = PlaylistStatus.EXPANDING;
                storeStatus(PREF_STATUS, status);
                Playlist expanded = null;
                Playlist current = getCurrentPlaylist();
                // An expansion needs a current playlist from an earlier load or expansion; without
                // one the error broadcast carries neither filename nor id.
                if (current == null) {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    storeStatus(PREF_STATUS, status);
                    broadcastError(null, null);
                    return;
                }
                String playlistID = current.id;
                // The four ids fall back to 0 when missing, and 0 is not a valid resource id for
                // getStringArray, so callers must supply all four.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the first test, so with the flag set savePlaylist runs
                // and ends in ERROR_SAVING; an empty filename turns saving off.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    storeStatus(PREF_STATUS, status);
                    broadcastError(null, current.id);
                    return;
                }
                else if (current != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander goes into the field before addTracks so a cancel from the
                        // main thread can reach it while tracks are added. Copying the metadata
                        // keeps the expanded playlist's id, name, description, artwork, author and
                        // url equal to the current one.
                        expander = new Playlist.PlaylistExpander(current.id, current.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = current.description;
                            expander.artwork = current.artwork;
                            expander.author = current.author;
                            expander.url = current.url;
                            expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // Checked before the result is used, so a cancel during building gives
                // CANCELLED_EXPANDING even if build returned a playlist.
                if (expander != null && expander.isCancelled()) {
                    status = PlaylistStatus.CANCELLED_EXPANDING;
                    storeStatus(PREF_STATUS, status);
                    broadcastError(null, playlistID);
                    return;
                }

                // Order here: EXPANDED is stored, AudioService is told, broadcastExpand makes the
                // result current, then the optional save runs; with a save the final stored status
                // becomes SAVED or ERROR_SAVING rather than EXPANDED.
                if (expanded != null) {
                    status = PlaylistStatus.EXPANDED;
                    storeStatus(PREF_STATUS, status);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastExpand(expanded);
                    if (saveAfterExpanding)
                        savePlaylist(expanded, filename);
                }
                else {
                    status = PlaylistStatus.ERROR_EXPANDING;
                    storeStatus(PREF_STATUS, status);
                    broadcastError(null, playlistID);
                }
            }

            else if (ACTION_SAVE.equals(action)) {
                status = PlaylistStatus.SAVING;
                storeStatus(PREF_STATUS, status);
                // Saves whatever playlist is current at this moment; a null playlist or filename
                // is turned into ERROR_SAVING inside savePlaylist.
                Playlist current = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(current, filename);
            }
        }
    }


    /**
     * Returns null on cancel, loader failure, a stale or missing file, or an I/O error. status
     * records the loader failure, stale, missing and I/O cases.
     */
    private Playlist loadPlaylist (String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // The field is replaced for every load so a cancel request or onDestroy marks this load's
        // loader.
        loader = new Playlist.PlaylistLoader();

        if (loader == null)
            return playlist;

        try {
            // The time is read before open, so the time spent opening the file does not add to the
            // age.
            long now = System.currentTimeMillis();
            loader.open(this, filename);

            if (loader.hasFailed()) {
                status = PlaylistStatus.ERROR_LOADING;
                storeStatus(PREF_STATUS, status);
            }
            // A cancelled open returns null with status still LOADING; onHandleIntent then stores
            // CANCELLED_LOADING.
            if (loader.isCancelled()  ||  loader.hasFailed())
                return playlist;

            // Example with the one-day default: a timestamp 90000000 ms before now gives an
            // age above 86400000, so the file is STALE. A timestamp ahead of the clock gives a
            // negative age and is stale too. A limit of 0 or less skips the check.
            long ageMillisecs = now - loader.timestamp;

            // A stored playlist older than maxAgeMillisecs is not used
            if (maxAgeMillisecs > 0  &&
                    (ageMillisecs < 0  ||  ageMillisecs > maxAgeMillisecs)) {
                status = PlaylistStatus.STALE;
                storeStatus(PREF_STATUS, status);
                return playlist;
            }
            playlist = loader.getPlaylist(this);
            // FRESH is stored and AudioService is told here; the loaded broadcast and making the
            // playlist current happen later in onHandleIntent.
            status = PlaylistStatus.FRESH;
            storeStatus(PREF_STATUS, status);

            AudioService.onPlaylistLoaded(playlist);
        }

        catch (final FileNotFoundException e) {
            status = PlaylistStatus.NOT_FOUND;
            storeStatus(PREF_STATUS, status);
        }

        catch (final IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_LOADING;
            storeStatus(PREF_STATUS, status);
        }

        return playlist;
    }


    /**
     * Called from the SAVE branch and after an expansion. Any failure stores ERROR_SAVING and
     * sends the error broadcast; success stores SAVED and sends the saved broadcast.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            status = PlaylistStatus.ERROR_SAVING;
            storeStatus(PREF_STATUS, status);
            broadcastError(filename, null);
            return;
        }

        status = PlaylistStatus.SAVING;
        storeStatus(PREF_STATUS, status);
        // The saving loader replaces the field, so onDestroy leaves it alone while status is
        // SAVING, but a cancel request still marks it CANCELLED.
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader == null)
            return;

        try {
            loader.save(this, filename);
            status = PlaylistStatus.SAVED;
            storeStatus(PREF_STATUS, status);
            broadcastSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            status = PlaylistStatus.ERROR_SAVING;
            storeStatus(PREF_STATUS, status);
            broadcastError(filename, null);
        }
    }


    private void broadcastLoad (String filename, Playlist playlist) {
        if (playlist == null)
            return;
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist becomes current before the broadcast is sent so a receiver calling
        // getCurrentPlaylist sees this playlist.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }


    private void broadcastExpand (Playlist playlist) {
        if (playlist == null)
            return;
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // As with a load, the expanded playlist becomes current before receivers hear of it,
        // replacing the playlist it was built from.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }


    private void broadcastSaved (String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * The status extra comes from the field at call time, so each caller sets status before
     * calling.
     */
    private void broadcastError (String filename, String playlistID) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        broadcaster.sendBroadcast(intent);
    }


    /**
     * Reads the stored value rather than an instance field, so any Context can ask while the
     * service runs or after it stops. valueOf throws IllegalArgumentException for a string that is
     * not a PlaylistStatus name; storeStatus writes only names.
     */
    static PlaylistStatus readStatus (ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences storage = ctx.getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (storage != null  &&  storage.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(
                    storage.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return status;
    }


    /**
     * commit writes synchronously, so when a broadcast follows, the stored status already matches
     * the one the broadcast carries. Each call in this class passes PREF_STATUS as the key.
     */
    private void storeStatus (String key, PlaylistStatus status) {
        SharedPreferences storage = getSharedPreferences(PREF_NAME,
                Context.MODE_PRIVATE);
        if (storage == null)
            return;

        SharedPreferences.Editor editor = storage.edit();

        if (editor != null) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }


    /**
     * Reflects only the last stored step; an expand that ends in a save passes through EXPANDING,
     * EXPANDED, SAVING and SAVED, so this is true only during the first of them.
     */
    static boolean isExpanding (ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }


    /**
     * True while a load or expansion is under way, and still true after a cancelled open until
     * onHandleIntent stores CANCELLED_LOADING.
     */
    static boolean isLoadingOrExpanding (ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING  ||
                status == PlaylistStatus.EXPANDING;
    }


    /**
     * True during a save, including one that follows an expansion, and during an expansion.
     */
    static boolean isSavingOrExpanding (ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING  ||
                status == PlaylistStatus.EXPANDING;
    }


    /**
     * Besides the broadcast helpers, code in the package can replace the playlist that EXPAND and
     * SAVE will use.
     */
    static void setCurrentPlaylist (Playlist playlist) {
            currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist () {
        return currentPlaylist;
    }

}
