package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091911_c5c47c91b8$18 implements Runnable {
   final AudioItem item;
   final Audioplayer_1579091911_c5c47c91b8 outer;

   Audioplayer_1579091911_c5c47c91b8$18(Audioplayer_1579091911_c5c47c91b8 player, AudioItem item) {
      this.outer = player;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audioplayer_1579091911_c5c47c91b8.finishTrackInfoRequest(this.outer);
      Audioplayer_1579091911_c5c47c91b8.resetTrackInfoDialog(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackSummary = "";
      this.outer.trackDetails = "";
      this.outer.trackExtras = "";
      this.outer.trackComment = "";
      this.outer.trackSource = this.item.source;
      Audioplayer_1579091911_c5c47c91b8.refreshTrackInfo(this.outer);
      this.outer.trackInfoRequested = true;
      this.outer.showDialog(2);
   }
}
