/*
 * handleItemLoaded posts this through runOnUiThread when the result is missing, carries a nonzero
 * error, or reading the file's metadata throws.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorToast implements Runnable {
    final AudioplayerActivity activity;

    AudioplayerTrackInfoErrorToast(AudioplayerActivity audioplayerActivity) {
        this.activity = audioplayerActivity;
    }

    /**
     * Failure path: closes dialog 3 and shows a long toast instead of
     * the info dialog.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
