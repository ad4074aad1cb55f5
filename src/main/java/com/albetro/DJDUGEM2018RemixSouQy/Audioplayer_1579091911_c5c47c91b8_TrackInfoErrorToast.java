/*
 * Error path of a track-info request: run() removes dialog 3 and shows a long
 * unable_to_get_track_info toast on the activity, so it must run on a Looper thread such as the
 * main thread.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class Audioplayer_1579091911_c5c47c91b8_TrackInfoErrorToast implements Runnable {
   final AudioplayerActivity outer;

   Audioplayer_1579091911_c5c47c91b8_TrackInfoErrorToast(AudioplayerActivity player) {
      this.outer = player;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
