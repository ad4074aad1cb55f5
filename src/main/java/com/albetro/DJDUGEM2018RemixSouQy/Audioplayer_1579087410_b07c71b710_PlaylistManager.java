/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and in SharedPreferences, which is how readStatus and the is… helpers let other components
 * query progress. The static currentPlaylist is set after a successful load or expansion. It is
 * the input for EXPAND and SAVE, so these need an earlier load or a call to setCurrentPlaylist.
 * Cancellation arrives through onStartCommand on the main thread and only raises flags, which the
 * worker checks after loading or expanding.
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

/**
 * An {@link IntentService} subclass for handling asynchronous playlist loading, expanding and saving tasks,
 * which will broadcast their results.
 */
public class Audioplayer_1579087410_b07c71b710_PlaylistManager extends IntentService {

    /**
     * Exposes the prefix that every action and broadcast name in this class begins with.
     */
    public static String getActionPrefix() {
        return _ACTION_PREFIX;
    }

    /**
     * Ends with a dot so that appending "action.LOAD" or "broadcast.ERROR" yields a dotted, fully
     * qualified name.
     */
    private static final String
            _ACTION_PREFIX = "com.albetro.DJDUGEM2018RemixSouQy"
            + ".Audioplayer_1579087410_b07c71b710" + ".PlaylistManager.";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String
            _EXTRA_PREFIX = "com.albetro.DJDUGEM2018RemixSouQy" + ".PlaylistManager.";

    /**
     * onHandleIntent dispatches on these names, except CANCEL, which onStartCommand acts on before
     * the intent is queued.
     */
    private static final String ACTION_LOAD = _ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = _ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = _ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = _ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = _EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = _EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = _EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = _EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = _EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = _EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when the filename extra is the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = _EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = _EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Holds a PlaylistStatus name() in the NOT_LOADED and ERROR broadcasts.
     */
    private static final String EXTRA_STATUS = _EXTRA_PREFIX + "extra.STATUS";

    /**
     * Sent through LocalBroadcastManager, so only receivers registered in this app's process get
     * them.
     */
    private static final String BROADCAST_PLAYLIST_SAVED = _ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = _ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = _ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = _ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Obtained in onCreate, which runs before any intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy write cancel states into these objects on the
     * main thread while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ACTION_CANCEL sets this, and nothing in this class clears it, so each later request
     * handled by the same instance sees it as true.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // The playlist most recently loaded or expanded, shared with the rest of the app.
    private static Playlist currentPlaylist;

    /**
     * Creates an intent that makes this service load the playlist stored under the given filename,
     * whatever its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the staleness test, because loadPlaylist checks age only when
        // maxAgeMS > 0.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579087410_b07c71b710_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Lets other components supply the playlist that EXPAND and SAVE operate on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads and returns the status of the last playlist action performed by this service
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when nothing has been stored yet. Values come from saveStatus as
        // name(), so valueOf maps them back to the same constant. The preferences file name must
        // match the one used in saveStatus.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579087410_b07c71b710.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status =
                    PlaylistStatus.valueOf(
                            prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns {@code true} if this service is currently expanding a playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // Based on the persisted status, so it reports the last status written, even when no
        // service instance is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if this service is currently loading or expanding a playlist
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns {@code true} if this service is currently saving or expanding a playlist
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Audioplayer_1579087410_b07c71b710_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1579087410_b07c71b710_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The intent can be null when the system restarts the service, so the action is read
        // defensively.
        String action = intent != null ?
                intent.getAction() :
                null;
        // Runs on the main thread, so a cancel takes effect while the worker is still busy instead
        // of waiting in the queue. The intent is still passed to super, and onHandleIntent then
        // ignores it.
        if (ACTION_CANCEL.equals(action)) {
            // Try to cancel any ongoing task
            cancelled = true;
            if (loader != null) {
                // Marks the loader CANCELLED; onHandleIntent checks loader.isCancelled() after
                // loadPlaylist returns and reports CANCELLED_LOADING.
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Leaves the loader alone while the status is SAVING, so only loads and expansions are
        // cancelled on destroy.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isSaving() || loader.isLoading())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles action Load Playlist for a stored playlist from a given filename in the IntentService's worker thread.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMS) {
        Playlist playlist = null;
        // Stored in the field before open() so that onStartCommand and onDestroy can reach it
        // during the read.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open(). Example: with the 24-hour default of 86,400,000 ms and a
                // timestamp 25 hours old, age is 90,000,000, so the status is STALE and null is
                // returned. A future timestamp (negative age) is also STALE, and maxAgeMS 0
                // accepts any age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled read sets no status here and the caller reports it; a failed read
                // is ERROR_LOADING.
                if (loader.isCancelled()) {
                    // Nothing to return
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long age = now - loader.timestamp;
                    if (maxAgeMS > 0 &&
                            (age < 0 || age > maxAgeMS)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // On FRESH, AudioService is told before onHandleIntent sends the LOADED
                        // broadcast.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before IOException, its superclass, or Java rejects the
                // later catch as unreachable. A missing file therefore gets NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Needs a non-null playlist and a non-null, non-empty filename. A successful save returns
     * early after the SAVED broadcast. The loader field is reused here, and onDestroy does not
     * cancel it while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null &&
                !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Reached on a null playlist, a null or empty filename, or an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the status of the playlist manager action and stores it for other components
     */
    private void setStatus(PlaylistStatus status) {
        // The field is assigned first because broadcastError reads this.status for its STATUS
        // extra.
        this.status = status;
        saveStatus("STATUS", status);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null) {
            return;
        }

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            // The status is LOADING before validation, so even a bad filename passes through
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            Playlist playlist = null;

            // The 24-hour default of 86,400,000 ms applies only when the extra is absent;
            // createLoadIntent always puts 0.
            long maxAgeMS = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000);

            if (filename == null ||
                    "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadPlaylist(filename, maxAgeMS);
                // Checked before the result, so a cancelled load reports CANCELLED_LOADING through
                // an ERROR broadcast even if a playlist came back.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    // Broadcast the loaded playlist
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending, so receivers that call getCurrentPlaylist on the
                    // broadcast see the new playlist.
                    currentPlaylist = playlist;
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(messageIntent);
                } else {
                    // Broadcast that no playlist was loaded
                    Intent messageIntent = new Intent();
                    messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    messageIntent.putExtra(EXTRA_STATUS, status.name());
                    messageIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(messageIntent);
                }
            }

        } else if (ACTION_EXPAND.equals(action)) {

            // Builds a new playlist from four string-array resources, keeping the current
            // playlist's id and name and copying its description, author, artwork and url.
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist;
            Playlist storedPlaylist = currentPlaylist;

            if (storedPlaylist != null) {

                String playlistId = storedPlaylist.id;

                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the first test. If the boolean extra is true,
                // savePlaylist then rejects the null name and reports ERROR_SAVING after the
                // EXPANDED broadcast.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Checked only before building; a cancel during addTracks or build is caught later
                // through expander.isCancelled().
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, storedPlaylist.id);
                    return;
                } else if (storedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null &&
                            (this.expander = new Playlist.PlaylistExpander(storedPlaylist.id, storedPlaylist.name)) != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist keeps the stored playlist's descriptive fields.
                        expander.description = storedPlaylist.description;
                        expander.author = storedPlaylist.author;
                        expander.artwork = storedPlaylist.artwork;
                        expander.url = storedPlaylist.url;
                        playlist = expander
                                .addTracks(files, titles, descriptions, trackTypes)
                                .build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }

                // Cancellation takes priority over a built playlist, so a cancelled expansion
                // reports CANCELLED_EXPANDING even if build returned one.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The order is: AudioService is told, the EXPANDED broadcast goes out, then
                    // the optional save moves the status on to SAVED or ERROR_SAVING.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else {
                // With no current playlist there is neither a filename nor an id to report, so
                // both extras are left out.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);

            }

        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again when its arguments are valid, and otherwise replaces
            // it with ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(
                    currentPlaylist,
                    intent.getStringExtra(EXTRA_FILENAME));

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand
        }

    }

    /**
     * Broadcast a message to notify that the playlist was saved under the given filename.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so once setStatus returns, readStatus in
     * another component sees the value.
     */
    private void saveStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs =
                getSharedPreferences(
                        "com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579087410_b07c71b710.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcast a message to notify the error that was encountered trying to execute the last action performed.
     *
     * @param filename the filename, if any, of the data the last action was working with
     */
    private void broadcastError(String filename, String playlistId) {
        // STATUS comes from the field, so the caller must call setStatus first, and every caller
        // in this class does. The filename and playlist id extras are added only when non-null.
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
}
