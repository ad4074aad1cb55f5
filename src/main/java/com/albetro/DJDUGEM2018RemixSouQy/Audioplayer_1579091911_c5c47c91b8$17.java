package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091911_c5c47c91b8$17 implements MetadataCallback {
   final AudioItem item;
   final Audioplayer_1579091911_c5c47c91b8 outer;

   Audioplayer_1579091911_c5c47c91b8$17(Audioplayer_1579091911_c5c47c91b8 player, AudioItem item) {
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
      Audioplayer_1579091911_c5c47c91b8.finishTrackInfoRequest(this.outer);
      this.outer.trackTitle = this.item.title;
      if(trackInfo != null) {
         this.outer.trackSummary = trackInfo.summary;
         this.outer.trackDetails = trackInfo.details;
         this.outer.trackExtras = trackInfo.extras;
      } else {
         this.outer.trackSummary = "";
         this.outer.trackDetails = "";
         this.outer.trackExtras = "";
      }

      this.outer.trackComment = "";
      this.outer.trackSource = this.item.source;
      Audioplayer_1579091911_c5c47c91b8.refreshTrackInfo(this.outer);
      this.outer.trackInfoRequested = true;
      Audioplayer_1579091911_c5c47c91b8.resetTrackInfoDialog(this.outer);
      this.outer.showDialog(2);
   }
}
