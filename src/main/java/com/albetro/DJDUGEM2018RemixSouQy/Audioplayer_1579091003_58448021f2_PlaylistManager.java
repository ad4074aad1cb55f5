/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and in private shared preferences, so static helpers such as readStatus,
 * isLoading and isSaving can check progress from any context. The loaded or expanded playlist is
 * kept in a static field that broadcastLoaded and broadcastExpanded set before sending, and that
 * EXPAND and SAVE read back, so those two need an earlier successful LOAD or a setCurrentPlaylist
 * call. Cancellation arrives on the main thread in onStartCommand and reaches the worker through
 * the cancelled flag and the loader and expander objects.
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
 * An {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread and reports the results through local
 * broadcasts.
 */
public class Audioplayer_1579091003_58448021f2_PlaylistManager extends IntentService {
  /**
   * Written on the worker thread and read from onDestroy and the broadcast helpers; volatile so
   * main-thread reads see the latest value. setStatus keeps it in step with the stored preference.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static, so it outlives each service instance and is shared with callers of getCurrentPlaylist
   * and setCurrentPlaylist; EXPAND and SAVE both work on it.
   */
  private static Playlist currentPlaylist;
  /**
   * Holds whichever loader was created last, for a load or for a save; onDestroy and a cancel
   * intent act on that one.
   */
  private volatile Playlist.PlaylistLoader playlistFile;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a cancel intent and never cleared, so every later LOAD or EXPAND handled by this same
   * instance reports cancellation.
   */
  private volatile boolean cancelled;

  private static final String ACTION_LOAD = "com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091003_58448021f2.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091003_58448021f2.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091003_58448021f2.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091003_58448021f2.PlaylistManager.action.CANCEL";
  private static final String PREFS_NAME = "com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091003_58448021f2.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  private static final String KEY_PREFIX = "com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091003_58448021f2.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.";

  /**
   * Public so receivers can register for these actions; all are built on KEY_PREFIX, which
   * getKeyPrefix exposes.
   */
  public static final String ACTION_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
  public static final String ACTION_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String ACTION_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String ACTION_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
  public static final String ACTION_ERROR = KEY_PREFIX + "broadcast.ERROR";

  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  /**
   * Carried by NOT_LOADED and ERROR broadcasts as status.name(), so receivers can tell causes
   * apart, for example NOT_FOUND versus STALE.
   */
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

  private static final int MILLISECS_IN_SECOND = 1000;
  private static final int SECONDS_IN_DAY = 24 * 60 * 60;
  /**
   * 86,400 seconds times 1,000 gives 86,400,000 ms, one day; the product is computed in int, fits
   * well below Integer.MAX_VALUE, then widens to long.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = SECONDS_IN_DAY * MILLISECS_IN_SECOND;

  public Audioplayer_1579091003_58448021f2_PlaylistManager() {
    super("Audioplayer_1579091003_58448021f2_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // The broadcast helpers use this without a null check, so they rely on onCreate having run
    // first.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // The loader is marked cancelled unless the status is SAVING, so a running save is left to
    // finish while a running load is stopped; a pending or running expander is cancelled in either
    // case.
    if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
        (playlistFile.isLoading() || playlistFile.isSaving()))
      playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if ((expander != null) && (expander.isPending() || expander.isRunning()))
      expander.cancel();
    super.onDestroy();
  }

  /**
   * A maximum age of 0 turns off the staleness check in loadPlaylist, so a playlist file of any
   * age is accepted.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context,
        Audioplayer_1579091003_58448021f2_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  // Cancel is handled here so it takes effect at once instead of being
  // queued behind the running work.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // The flag is set as well as the objects, so the worker's checks in onHandleIntent see the
        // cancel even if no loader or expander exists yet.
        cancelled = true;
        if (playlistFile != null)
          playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still passed to super and queued; onHandleIntent returns on it without
    // doing any work.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Written before the filename is checked, so readers briefly see LOADING even for a
        // request that then fails.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A missing extra falls back to one day; createLoadIntent always passes 0.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
        else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked after loadPlaylist returns, so a load that already set FRESH and notified
          // AudioService is still reported as CANCELLED_LOADING. A cancelled expander left over
          // from an earlier EXPAND has the same effect.
          if (cancelled ||
              ((playlistFile != null) && playlistFile.isCancelled()) ||
              ((expander != null) && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
            broadcastLoaded(playlist, filename);
          else
            broadcastNotLoaded(filename);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Read once into a local, so a concurrent setCurrentPlaylist cannot change the playlist
        // partway through expansion.
        final Playlist fullPlaylist = currentPlaylist;
        if (fullPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = fullPlaylist.id;
        // Each of the four ids defaults to 0 when absent; each must name a string-array resource
        // for getStringArray to succeed.
        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // An empty filename turns saving off. A null one does not, and savePlaylist then reports
        // ERROR_SAVING.
        final boolean saveAfterExpanding = ("".equals(filename)) ? false :
            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        Playlist playlist = null;
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, fullPlaylist.id);
          return;
        }
        else if (fullPlaylist != null) {
          Resources res = getResources();
          if (res != null) {
            // Only the id, name and metadata come from the current playlist; the tracks come from
            // the four resource arrays, passed to addTracks in files, titles, descriptions,
            // trackTypes order.
            expander = new Playlist.PlaylistExpander(fullPlaylist.id,
                fullPlaylist.name);
            if (expander != null) {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              expander.author = fullPlaylist.author;
              expander.artwork = fullPlaylist.artwork;
              expander.description = fullPlaylist.description;
              expander.url = fullPlaylist.url;
              playlist = expander.addTracks(files, titles,
                  descriptions, trackTypes).build();
            }
          }
        }
        // Cancellation is checked before the result, so a playlist built after a cancel is thrown
        // away and nothing is broadcast as expanded.
        if ((expander != null) && expander.isCancelled()) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
        else if (playlist != null) {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService gets the expanded playlist; broadcastExpanded then makes it current.
          AudioService.onPlaylistExpanded(playlist);
          broadcastExpanded(playlist);
          // Runs after the broadcast, so receivers hear of the expansion before the file is
          // written, and the status then moves from EXPANDED to SAVING.
          if (saveAfterExpanding)
            savePlaylist(playlist, filename);
        }
        else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, playlistId);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Saves whatever the static field holds at this moment; a null playlist or a missing
        // filename ends in ERROR_SAVING and an error broadcast.
        savePlaylist(currentPlaylist, filename);
      }
      else if (ACTION_CANCEL.equals(action))
        return;
    }
  }

  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    // Replaces any earlier loader, so from here on cancel and onDestroy act on this read.
    playlistFile = new Playlist.PlaylistLoader();
    Playlist result = null;
    if (playlistFile != null) {
      try {
        // Taken before open, so age is measured from when the read started. With a one-day limit
        // of 86,400,000 ms, a timestamp 86,400,500 ms earlier gives an age over the limit, so the
        // file is STALE.
        long now = System.currentTimeMillis();
        playlistFile.open(this, filename);
        // If the read is cancelled, the status stays LOADING; if it fails, it is ERROR_LOADING.
        // Either way null is returned and onHandleIntent reports cancellation or NOT_LOADED.
        if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
          long fileAgeMillisecs = now - playlistFile.timestamp;
          // A positive maximum age marks older (or future-dated) files as stale.
          if ((maxAgeMillisecs <= 0) ||
              ((fileAgeMillisecs >= 0) && (fileAgeMillisecs <= maxAgeMillisecs))) {
            result = playlistFile.getPlaylist(this);
            // FRESH is set only after getPlaylist returns. If it throws an IOException, the
            // status ends as ERROR_LOADING.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
          else
            setStatus(PlaylistStatus.STALE);
        }
        else if (playlistFile.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
    	ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist fullPlaylist, String filename) {
    if ((fullPlaylist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else {
      setStatus(PlaylistStatus.SAVING);
      // The new loader wraps the playlist and becomes the one cancel targets, but onDestroy leaves
      // it alone while the status is SAVING.
      playlistFile = new Playlist.PlaylistLoader(fullPlaylist);
      if (playlistFile == null)
        return;
      try {
        playlistFile.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastSaved(filename);
      } catch (IOException ioe) {
    	ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Needs no service instance, because it reads the same preferences file that setStatus writes.
   * It returns UNKNOWN until a status has been stored, and valueOf maps the stored enum name back
   * to its constant.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    SharedPreferences preferences;
    PlaylistStatus result = PlaylistStatus.UNKNOWN;

    preferences = context.getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains(PREF_STATUS)))
      result = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS,
          PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  private void setStatus(PlaylistStatus newStatus) {
    status = newStatus;
    // Every status change is persisted at once, so other components polling readStatus follow each
    // step.
    saveStatusPref(PREF_STATUS, newStatus);
  }

  public static String getKeyPrefix() {
    return KEY_PREFIX;
  }

  static boolean isExpanding(ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    // EXPANDING counts as loading here and also as saving in isSaving, so during an expansion both
    // helpers return true.
    return (status == PlaylistStatus.LOADING) ||
        (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) ||
        (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist newPlaylist) {
    currentPlaylist = newPlaylist;
  }

  private void saveStatusPref(String key, PlaylistStatus value) {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
        Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously on the worker thread, so a readStatus call made right after
        // setStatus returns sees the new value.
        editor.commit();
      }
    }
  }

  private void broadcastLoaded(Playlist playlist, String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Set before sending, so a receiver that calls getCurrentPlaylist gets this playlist.
    setCurrentPlaylist(playlist);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastNotLoaded(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the field rather than taking a parameter, so it must run after loadPlaylist has set
    // the final status.
    intent.putExtra(EXTRA_STATUS, status.name());
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastExpanded(Playlist playlist) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_EXPANDED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Same ordering as broadcastLoaded: the expanded playlist becomes current before receivers are
    // told.
    setCurrentPlaylist(playlist);
    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The filename and playlist id are optional and added only when not null, while EXTRA_STATUS
   * always carries the current status name.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }
}
