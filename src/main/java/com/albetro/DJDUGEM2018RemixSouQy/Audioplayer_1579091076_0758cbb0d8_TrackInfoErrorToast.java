/*
 * Runnable for a failed track-info lookup: it closes the activity's dialog 3 and shows the
 * unable_to_get_track_info string in a long toast.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class Audioplayer_1579091076_0758cbb0d8_TrackInfoErrorToast implements Runnable {
  Audioplayer_1579091076_0758cbb0d8_TrackInfoErrorToast(AudioplayerActivity audioplayerActivity) {
    activity = audioplayerActivity;
  }

  @Override
  public final void run() {
    // The track fields and infoReady are left unchanged. Only dialog 3 is removed and a
    // long toast is shown.
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  /**
   * Fixed at construction. The activity is both the target of removeDialog and the toast's
   * context.
   */
  private final AudioplayerActivity activity;
}
