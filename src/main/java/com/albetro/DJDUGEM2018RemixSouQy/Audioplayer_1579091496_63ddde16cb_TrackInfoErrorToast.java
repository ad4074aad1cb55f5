/*
 * Runnable for the failure path of a track info lookup: it closes the player's dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class Audioplayer_1579091496_63ddde16cb_TrackInfoErrorToast implements Runnable {
    final AudioplayerActivity player;

    Audioplayer_1579091496_63ddde16cb_TrackInfoErrorToast
            (@SuppressWarnings("hiding") AudioplayerActivity player) {
        this.player = player;
    }


    @Override
    public final void run() {
        // Removes dialog 3 without showing dialog 2, and leaves infoReady unchanged.
        player.removeDialog(3);
        Toast.makeText(player,
                R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
