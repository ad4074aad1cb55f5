/*
 * Runnable that closes dialog 3 on the given activity, then shows a long toast saying the track
 * info could not be fetched.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	final AudioplayerActivity audioPlayer;

	TrackInfoErrorToast(AudioplayerActivity audioPlayer) {
		this.audioPlayer = audioPlayer;
	}

	/**
	 * Show a small popup with an error message.
	 */
	@Override
	public final void run() {
		this.audioPlayer.removeDialog(3);
		Toast.makeText(this.audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
