package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class AudioplayerErrorRunnable
implements Runnable {
    final AudioplayerActivity this$0;

    AudioplayerErrorRunnable(AudioplayerActivity activity) {
        this.this$0 = activity;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Here 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
