/*
 * Posted to the UI thread after a failed lookup: it removes progress dialog 3, then shows a long
 * toast with unable_to_get_track_info.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class AudioplayerErrorRunnable
implements Runnable {
    final AudioplayerActivity activity;

    AudioplayerErrorRunnable(AudioplayerActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
