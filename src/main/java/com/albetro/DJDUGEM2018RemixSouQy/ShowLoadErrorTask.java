/*
 * Runnable that, when run, removes dialog 3 from the owner activity and shows a long toast with
 * the unable_to_get_track_info message.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class ShowLoadErrorTask implements Runnable {

    final AudioplayerActivity owner;

    ShowLoadErrorTask(AudioplayerActivity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
