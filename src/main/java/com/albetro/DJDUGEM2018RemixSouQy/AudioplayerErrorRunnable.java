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
        // Here 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
