package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class AudioplayerTrackInfoErrorToast implements Runnable {
    final AudioplayerActivity this$0;

    AudioplayerTrackInfoErrorToast(AudioplayerActivity audioplayerActivity) {
        this.this$0 = audioplayerActivity;
    }

    /**
     * Failure path: closes dialog 3 and shows a long toast (duration 1 is LENGTH_LONG) instead of
     * the info dialog.
     */
    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
