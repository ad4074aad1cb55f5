/*
 * Runnable that closes the activity's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast. It leaves every track field untouched.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class Audioplayer_1579091003_58448021f2_TrackInfoErrorToast
	implements Runnable
{

	final AudioplayerActivity activity;

	Audioplayer_1579091003_58448021f2_TrackInfoErrorToast(AudioplayerActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		// Dialog 3 is closed first.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
