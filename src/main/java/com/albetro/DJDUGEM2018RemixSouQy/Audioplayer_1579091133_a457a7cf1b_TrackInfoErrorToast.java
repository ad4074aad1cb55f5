/*
 * Runnable for the failure path of a track info request: run closes dialog 3 on the given activity
 * and shows the unable_to_get_track_info string as a long toast, opening no info dialog.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast instead of the track info dialog.
 */
final class Audioplayer_1579091133_a457a7cf1b_TrackInfoErrorToast implements Runnable
{
	final AudioplayerActivity activity;
	
	Audioplayer_1579091133_a457a7cf1b_TrackInfoErrorToast(AudioplayerActivity audioplayer)
	{
		super();
		this.activity = audioplayer;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
