/*
 * Relays TrackInfoLoader results to the activity. onLoaded forwards the result to
 * handleItemLoaded, and onError records the message in trackInfoError for two codes only.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Load callback bound to a single AudioItem; the result is handed back to the activity together
 * with that item.
 */
final class Audioplayer_1579091003_58448021f2_TrackLoadCallback implements TrackInfoLoader.LoadCallback
{
	final AudioplayerActivity activity;
	final AudioItem item;

	Audioplayer_1579091003_58448021f2_TrackLoadCallback(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(ItemResult result)
	{
		activity.handleItemLoaded(item, result);
	}

	@Override
	public final void onError(String message, int code)
	{
		// Only the messages for codes ERROR_NOT_READABLE and ERROR_NOT_FOUND are kept.
		switch (code)
		{
		case TrackInfoLoader.ERROR_NOT_READABLE:
		case TrackInfoLoader.ERROR_NOT_FOUND:
			// A later matching error overwrites any message stored before. No code here clears the
			// field.
			activity.trackInfoError = message;
			break;

		default:
			break;
		}
	}
}
