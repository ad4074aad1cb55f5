/*
 * Fallback for a track with no metadata: run() closes dialog 3, ends the loading, fills the info
 * fields from the item alone and opens dialog 2.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091911_c5c47c91b8_TrackInfoFallback implements Runnable {
   final AudioItem item;
   final AudioplayerActivity outer;

   Audioplayer_1579091911_c5c47c91b8_TrackInfoFallback(AudioplayerActivity player, AudioItem item) {
      this.outer = player;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.finishInfoLoading();
      this.outer.prepareInfoDialog();
      // Only title and location come from the item; artist, album, genre and comment become empty
      // strings, not null, so nothing of an earlier track remains.
      this.outer.infoTitle = this.item.title;
      this.outer.infoArtist = "";
      this.outer.infoAlbum = "";
      this.outer.infoGenre = "";
      this.outer.infoComment = "";
      this.outer.infoLocation = this.item.url;
      this.outer.refreshTrackInfo();
      this.outer.infoReady = true;
      this.outer.showDialog(2);
   }
}
