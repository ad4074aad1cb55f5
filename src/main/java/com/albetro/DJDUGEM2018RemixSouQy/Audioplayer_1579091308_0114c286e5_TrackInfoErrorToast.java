/*
 * Runnable for the failure path of a track info request: it closes dialog 3 on the activity and
 * shows unable_to_get_track_info as a long toast, opening no info dialog.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final
class Audioplayer_1579091308_0114c286e5_TrackInfoErrorToast implements Runnable {
    final AudioplayerActivity activity;

    Audioplayer_1579091308_0114c286e5_TrackInfoErrorToast(AudioplayerActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
