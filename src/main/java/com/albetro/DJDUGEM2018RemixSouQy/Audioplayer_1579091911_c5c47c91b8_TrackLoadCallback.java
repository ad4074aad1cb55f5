/*
 * Receives the outcome of one TrackInfoLoader load for the item it was built with. A result goes
 * to handleItemLoaded paired with that item, while an error only changes trackInfoError and opens
 * or closes no dialog.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Load callback bound to one item. Results go to the player's static handler together with that
 * item.
 */
final class Audioplayer_1579091911_c5c47c91b8_TrackLoadCallback implements TrackInfoLoader.LoadCallback {
   final AudioplayerActivity outer;
   final AudioItem item;

   Audioplayer_1579091911_c5c47c91b8_TrackLoadCallback(AudioplayerActivity player, AudioItem item) {
      this.outer = player;
      this.item = item;
   }

   @Override
   public final void onLoaded(ItemResult results) {
      this.outer.handleItemLoaded(this.item, results);
   }

   @Override
   public final void onError(String message, int id) {
      // Only error ids ERROR_NOT_READABLE and ERROR_NOT_FOUND are kept as the message. All other
      // errors are dropped.
      if(id == TrackInfoLoader.ERROR_NOT_READABLE || id == TrackInfoLoader.ERROR_NOT_FOUND) {
         this.outer.trackInfoError = message;
      }

   }
}
