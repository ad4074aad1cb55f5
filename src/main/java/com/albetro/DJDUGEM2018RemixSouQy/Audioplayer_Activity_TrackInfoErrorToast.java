/*
 * Runnable for a failed track-info request; the toast uses the activity as context and is long, so
 * run() belongs on the main thread.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class Audioplayer_Activity_TrackInfoErrorToast implements Runnable {
	final AudioplayerActivity outer;

	Audioplayer_Activity_TrackInfoErrorToast(AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed and a toast is shown; no info dialog follows.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
