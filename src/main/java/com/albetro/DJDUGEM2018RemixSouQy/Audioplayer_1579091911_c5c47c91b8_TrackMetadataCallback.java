/*
 * Success path of a metadata read for one item: onTrackInfo takes the activity from loading to
 * showing dialog 2, filling its info fields from the TrackInfo when one came and from the item
 * otherwise.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091911_c5c47c91b8_TrackMetadataCallback implements MetadataCallback {
   final AudioItem item;
   final AudioplayerActivity outer;

   Audioplayer_1579091911_c5c47c91b8_TrackMetadataCallback(AudioplayerActivity player, AudioItem item) {
      this.outer = player;
      this.item = item;
   }

   /**
    * Swaps progress dialog 3 for info dialog 2. Title and source always come from the item. A null
    * trackInfo gives empty strings rather than nulls, and the comment is always cleared.
    */
   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.finishInfoLoading();
      this.outer.infoTitle = this.item.title;
      if(trackInfo != null) {
         // Fields of a non-null trackInfo are copied as they are, so an artist that is itself null
         // stays null; trackInfo.title is never used.
         this.outer.infoArtist = trackInfo.artist;
         this.outer.infoAlbum = trackInfo.album;
         this.outer.infoGenre = trackInfo.genre;
      } else {
         this.outer.infoArtist = "";
         this.outer.infoAlbum = "";
         this.outer.infoGenre = "";
      }

      this.outer.infoComment = "";
      this.outer.infoLocation = this.item.url;
      this.outer.refreshTrackInfo();
      // Set only after every info field is written, so dialog 2 opens on a complete set.
      this.outer.infoReady = true;
      this.outer.prepareInfoDialog();
      this.outer.showDialog(2);
   }
}
