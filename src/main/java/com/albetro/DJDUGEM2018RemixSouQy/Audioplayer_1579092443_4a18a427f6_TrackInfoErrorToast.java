/*
 * run() handles a failed track-info request: it removes dialog 3 and shows a long
 * unable_to_get_track_info toast; call it on the main thread.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class Audioplayer_1579092443_4a18a427f6_TrackInfoErrorToast implements Runnable {

	final AudioplayerActivity outer;

	Audioplayer_1579092443_4a18a427f6_TrackInfoErrorToast(AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
    	outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
