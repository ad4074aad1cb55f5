/*
 * Runnable for the failed lookup path: run takes the owner activity, closes its dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

/**
 * A callback for AudioplayerActivity.
 */
final class Audioplayer_1579091381_be3ec4ac8c_TrackInfoErrorToast implements Runnable {
    final AudioplayerActivity owner;

    Audioplayer_1579091381_be3ec4ac8c_TrackInfoErrorToast(AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Failure path: dialog 3 is closed and a long toast is shown, and no info dialog opens.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
