/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone and shows dialog 2
 * in place of dialog 3.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091003_58448021f2_TrackInfoFallback
	implements Runnable
{

	final AudioplayerActivity activity;
	final AudioItem item;

	Audioplayer_1579091003_58448021f2_TrackInfoFallback(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// Same result as the metadata callback with no track info: only the title and file name
		// come from the item, and the rest are emptied.
		activity.removeDialog(3);
		activity.finishInfoLoading();
		// prepareInfoDialog runs here before the fields below are set, the reverse of the metadata
		// callback's order. infoGenre and infoDescription are not written, so they keep their
		// earlier values.
		activity.prepareInfoDialog();
		activity.infoTitle = item.title;
		activity.infoYear = "";
		activity.infoAlbum = "";
		activity.infoArtist = "";
		activity.infoComment = "";
		activity.infoLocation = item.url;
		activity.refreshTrackInfo();
		activity.infoReady = true;
		activity.showDialog(2);
	}
}
