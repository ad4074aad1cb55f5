/*
 * run() tells the user that a track-info request failed with a long unable_to_get_track_info toast
 * on the activity; it must run on the main thread.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows no info dialog.
 */
final class Audioplayer_1579092397_3113944739_TrackInfoErrorToast implements Runnable {
    final AudioplayerActivity activity;
    Audioplayer_1579092397_3113944739_TrackInfoErrorToast(AudioplayerActivity outer) {
        super();
        this.activity = outer;
    }
    
    @Override
    public final void run() {
            this.activity.removeDialog(3);
            Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
