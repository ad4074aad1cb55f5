/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * picked by the intent's action string, and reports each outcome as a local broadcast. Every
 * status change goes through setStatus, which keeps it in a field and also writes its name to a
 * private SharedPreferences file, so the static readStatus and the is... helpers can check
 * progress from any ContextWrapper without a reference to the service. The last loaded or expanded
 * playlist sits in a static field, and EXPAND and SAVE work on it, so they depend on a LOAD, an
 * EXPAND or setCurrentPlaylist having set it first. A CANCEL intent is acted on in onStartCommand,
 * on the main thread, so it can flag the loader and expander while the worker is busy.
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

public class Audioplayer_1579091538_38f8803f4c_PlaylistManager extends IntentService {
   /**
    * Static, so it outlives any one service instance; getCurrentPlaylist and setCurrentPlaylist
    * read and write it, and so do the LOAD and EXPAND branches.
    */
   private static Playlist currentPlaylist;
   /**
    * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
    * the main thread.
    */
   private volatile PlaylistStatus status;
   /**
    * Replaced on each load or save and read from onStartCommand and onDestroy on the main thread
    * to cancel the work, so it is volatile to make the newest object visible there.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Once a CANCEL sets this, it stays true for this instance, so later LOAD requests, and EXPAND
    * requests that find a current playlist, end as cancelled.
    */
   private volatile boolean cancelled;
   /**
    * Set in onCreate, and every broadcast method uses it, so they rely on onCreate having run.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * The action strings below are written out in full and are not built from this prefix.
    */
   public static String getActionPrefix() {
      return "com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.";
   }

   /**
    * The name passed to super is used for the worker thread. UNKNOWN is set only in memory; the
    * stored status does not change until the first setStatus call.
    */
   public Audioplayer_1579091538_38f8803f4c_PlaylistManager() {
      super("Audioplayer_1579091538_38f8803f4c_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   static Intent createLoadIntent(Context ctx, String fileName) {
      Intent intent = new Intent("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.action.LOAD", null, ctx, Audioplayer_1579091538_38f8803f4c_PlaylistManager.class);
      intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME", fileName);
      // A max age of 0 turns off the age check in loadPlaylist. An intent without this extra gets
      // the one-day default in onHandleIntent.
      intent.putExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   /**
    * Returns null when loading is cancelled, fails, finds no file, cannot read it or finds it
    * stale. The status set here says which of these happened. A failed load sets ERROR_LOADING;
    * a cancelled one sets no status, so it stays LOADING.
    */
   private Playlist loadPlaylist(String pathname, long maxAgeMilliseconds) {
      // The loader is kept in a field rather than a local so onStartCommand and onDestroy can mark
      // it cancelled while open is running.
      Playlist playlist = null;
      this.loader = new Playlist.PlaylistLoader();
      if(this.loader != null) {
         try {
            // The time is taken before open, so however long the read takes is not counted in the
            // age.
            long now = System.currentTimeMillis();
            this.loader.open(this, pathname);
            if(!this.loader.isCancelled() && !this.loader.hasFailed()) {
               long ageMilliseconds = now - this.loader.timestamp;
               // With a one-day limit of 86400000 ms and a file timestamp two days old, the age is
               // 172800000, which is over the limit, so the result is STALE. A timestamp in the
               // future gives a negative age and is also treated as stale.
               if(maxAgeMilliseconds > 0L && (ageMilliseconds < 0L || ageMilliseconds > maxAgeMilliseconds)) {
                  this.setStatus(PlaylistStatus.STALE);
                  return playlist;
               }

               playlist = this.loader.getPlaylist(this);
               // FRESH is stored before AudioService is told, so a status check made from that
               // callback already reads FRESH.
               this.setStatus(PlaylistStatus.FRESH);
               AudioService.onPlaylistLoaded(playlist);
            } else if(this.loader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch(FileNotFoundException notFound) {
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch(IOException ioException) {
            ioException.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      // This is the same file and key that saveStatusPref writes.
      SharedPreferences prefs = context.getSharedPreferences("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         String statusString = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
         status = PlaylistStatus.valueOf(statusString);
      }

      return status;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename skips the write, sets ERROR_SAVING and broadcasts
    * an error that carries the filename, which may be null. A successful write sends SAVED plus
    * PLAYLIST_SAVED, and an IOException sends ERROR_SAVING plus an error broadcast.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      boolean error = true;
      if(playlist != null && filename != null && !"".equals(filename)) {
         error = false;
         // SAVING is set here as well as in the SAVE branch, because the EXPAND branch calls this
         // method directly.
         this.setStatus(PlaylistStatus.SAVING);
         this.loader = new Playlist.PlaylistLoader(playlist);
         if(this.loader == null) {
            return;
         }

         try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(filename);
         } catch (IOException ioException) {
            ioException.printStackTrace();
            error = true;
         }
      }

      if(error) {
         this.setStatus(PlaylistStatus.ERROR_SAVING);
         this.broadcastError(filename, null);
      }

   }

   private void setStatus(PlaylistStatus statusValue) {
      // The field is updated first, so a broadcast sent right after this call reads the new value.
      this.status = statusValue;
      this.saveStatusPref("STATUS", statusValue);
   }

   private void broadcastSaved(String filename) {
      Intent broadcastMessage = new Intent();
      broadcastMessage.setAction("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.broadcast.PLAYLIST_SAVED");
      broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastMessage.putExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME", filename);
      this.broadcastManager.sendBroadcast(broadcastMessage);
   }

   private void saveStatusPref(String key, PlaylistStatus statusValue) {
      SharedPreferences prefs = this.getSharedPreferences("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager", MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString(key, statusValue.name());
            // commit writes synchronously, so the new status can be read through readStatus as
            // soon as setStatus returns.
            editor.commit();
         }
      }

   }

   /**
    * The STATUS extra is whatever status the caller set just before this call, so every caller
    * sets the status first and then broadcasts.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent broadcastMessage = new Intent();
      broadcastMessage.setAction("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.broadcast.ERROR");
      broadcastMessage.addCategory(Intent.CATEGORY_DEFAULT);
      broadcastMessage.putExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.STATUS", this.status.name());
      if(filename != null) {
         broadcastMessage.putExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME", filename);
      }

      if(playlistId != null) {
         broadcastMessage.putExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(broadcastMessage);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These helpers read the stored value, not the field, so they report the last status written
    * even when no service instance is running.
    */
   static boolean isExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // A loader is not marked cancelled while the status is SAVING, so a save that is in progress
      // is left to finish.
      if(this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
         this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      // The expander is cancelled only while it is still pending or running, so one that has
      // already finished is left alone.
      if(this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
         this.expander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if(intent != null) {
         String action = intent.getAction();
         if("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME");
            // When the extra is missing, the limit is one day; createLoadIntent always passes 0,
            // which turns the age check off.
            long maxAgeMilliseconds = intent.getLongExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
            // A null or empty filename skips loading and goes straight to ERROR_LOADING at the end
            // of this branch.
            if(fileName != null && !"".equals(fileName)) {
               Playlist loaded = this.loadPlaylist(fileName, maxAgeMilliseconds);
               // Cancellation can come from the service flag, the loader or an expander left over
               // from an earlier EXPAND. Any of them sends this request to CANCELLED_LOADING, even
               // when a playlist was loaded.
               if(!this.cancelled && (this.loader == null || !this.loader.isCancelled()) && (this.expander == null || !this.expander.isCancelled())) {
                  if(loaded != null) {
                     if(loaded != null) {
                        Intent loadedMessage = new Intent();
                        loadedMessage.setAction("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is set before the broadcast goes out, so receivers
                        // that call getCurrentPlaylist get the new one.
                        currentPlaylist = loaded;
                        loadedMessage.putExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME", fileName);
                        loadedMessage.putExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadedMessage);
                     }

                     return;
                  }

                  // Reached when loadPlaylist returned null. The STATUS extra tells which case
                  // happened: NOT_FOUND, STALE or ERROR_LOADING, or LOADING when the loader
                  // stopped without any of those.
                  Intent notLoadedMessage = new Intent();
                  notLoadedMessage.setAction("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                  notLoadedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                  notLoadedMessage.putExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.STATUS", this.status.name());
                  notLoadedMessage.putExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME", fileName);
                  this.broadcastManager.sendBroadcast(notLoadedMessage);
                  return;
               }

               this.setStatus(PlaylistStatus.CANCELLED_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            this.setStatus(PlaylistStatus.ERROR_LOADING);
            this.broadcastError(fileName, null);
         } else if("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // With no current playlist, the branch skips to ERROR_EXPANDING at the end and
            // broadcasts an error with no id.
            Playlist source = currentPlaylist;
            String playlistId = null;
            boolean saveAfterExpanding = false;
            Playlist expanded = null;
            if(source != null) {
               playlistId = source.id;
               // These four resource ids default to 0 when absent, and the arrays they name are
               // handed to addTracks together.
               int filesResId = intent.getIntExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               String filename = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME");
               // A null filename passes this check, since "".equals(null) is false, so the flag is
               // still read; savePlaylist later rejects the null and reports ERROR_SAVING.
               if(!"".equals(filename)) {
                  saveAfterExpanding = intent.getBooleanExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }

               Resources res;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else if(source != null && (res = this.getResources()) != null) {
                  // The expander copies the source's id, name and metadata, so the built playlist
                  // keeps the source id and only the tracks come from the resource arrays.
                  this.expander = new Playlist.PlaylistExpander(source.id, source.name);
                  if(this.expander != null) {
                     String[] files = res.getStringArray(filesResId);
                     String[] titles = res.getStringArray(titlesResId);
                     String[] descriptions = res.getStringArray(descriptionsResId);
                     String[] trackTypes = res.getStringArray(trackTypesResId);
                     this.expander.description = source.description;
                     this.expander.author = source.author;
                     this.expander.artwork = source.artwork;
                     this.expander.url = source.url;
                     expanded = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                  }
               }

               // Cancellation is checked after build and wins over a built result, so a cancelled
               // expand never becomes current.
               if(this.expander != null && this.expander.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
               } else if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService gets the expanded playlist; the broadcast below makes it current.
                  AudioService.onPlaylistExpanded(expanded);
                  if(expanded != null) {
                     Intent expandedMessage = new Intent();
                     expandedMessage.setAction("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     expandedMessage.addCategory(Intent.CATEGORY_DEFAULT);
                     currentPlaylist = expanded;
                     expandedMessage.putExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                     this.broadcastManager.sendBroadcast(expandedMessage);
                  }

                  // The save runs after PLAYLIST_EXPANDED is sent, so receivers get that broadcast
                  // before PLAYLIST_SAVED or the save error.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, filename);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_EXPANDING);
               this.broadcastError(null, null);
            }
         } else if("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.action.SAVE".equals(action)) {
            this.setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra("com.albetro.DJDUGEM2018RemixSouQy.PlaylistManager.extra.FILENAME");
            // When no playlist is current, savePlaylist reports ERROR_SAVING.
            this.savePlaylist(currentPlaylist, filename);
         } else if("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancellation is handled in onStartCommand.
            ;
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs on the main thread before the intent joins the worker queue, so a CANCEL takes
      // effect at once instead of waiting behind queued work. super still queues the CANCEL, which
      // onHandleIntent then ignores.
      if(intent != null) {
         String action = intent.getAction();
         if("com.albetro.DJDUGEM2018RemixSouQy.Audioplayer_1579091538_38f8803f4c.PlaylistManager.action.CANCEL".equals(action)) {
            this.cancelled = true;
            if(this.loader != null) {
               this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if(this.expander != null) {
               this.expander.cancel();
            }

            // After stopSelf, onDestroy also cancels whatever expander is still pending or
            // running.
            this.stopSelf();
         }
      }

      return super.onStartCommand(intent, flags, startId);
   }
}
