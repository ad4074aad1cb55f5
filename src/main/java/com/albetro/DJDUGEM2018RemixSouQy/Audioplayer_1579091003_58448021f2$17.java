package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091003_58448021f2$17 implements MetadataCallback
{

	final Audioplayer_1579091003_58448021f2 activity;
	final AudioItem val$item;

	Audioplayer_1579091003_58448021f2$17(Audioplayer_1579091003_58448021f2 activity, AudioItem item)
	{
		this.activity = activity;
		val$item = item;
	}

	/**
	 * With null TrackInfo, artist, album and year are set to empty strings, so nothing from an
	 * earlier item remains. The comment is always cleared.
	 */
	@Override
	public final void onMetadataLoaded(TrackInfo ti)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audioplayer_1579091003_58448021f2.access$5300(activity);
		activity.infoTitle = val$item.title;
		if (ti != null)
		{
			activity.infoArtist = ti.artist;
			activity.infoAlbum = ti.album;
			activity.infoYear = ti.year;
		} else
		{
			activity.infoYear = "";
			activity.infoAlbum = "";
			activity.infoArtist = "";
		}
		activity.infoComment = "";
		activity.infoFileName = val$item.fileName;
		Audioplayer_1579091003_58448021f2.access$5100(activity);
		activity.infoDialogShown = true;
		Audioplayer_1579091003_58448021f2.access$5500(activity);
		activity.showDialog(2);
	}
}
