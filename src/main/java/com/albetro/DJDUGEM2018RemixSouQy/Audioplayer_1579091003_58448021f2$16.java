package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Load callback bound to a single AudioItem; the result is handed back to the activity together
 * with that item.
 */
final class Audioplayer_1579091003_58448021f2$16 implements ItemLoader.LoadCallback
{
	final Audioplayer_1579091003_58448021f2 activity;
	final AudioItem val$item;

	Audioplayer_1579091003_58448021f2$16(Audioplayer_1579091003_58448021f2 activity, AudioItem item)
	{
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void onLoaded(ItemResult result)
	{
		Audioplayer_1579091003_58448021f2.access$3300(activity, val$item, result);
	}

	@Override
	public final void onStatus(String s, int i)
	{
		// Only the messages for codes -3 and -1 are kept.
		switch (i)
		{
		case -3:
		case -1:
			activity.errorMessage = s;
			break;

		default:
			break;
		}
	}
}
