package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091003_58448021f2$18
	implements Runnable
{

	final Audioplayer_1579091003_58448021f2 activity;
	final AudioItem val$item;

	Audioplayer_1579091003_58448021f2$18(Audioplayer_1579091003_58448021f2 activity, AudioItem item)
	{
		this.activity = activity;
		val$item = item;
	}

	@Override
	public final void run()
	{
		// Same result as the metadata callback with no track info: only the title and file name
		// come from the item, and the rest are emptied.
		activity.removeDialog(3);
		Audioplayer_1579091003_58448021f2.access$5300(activity);
		Audioplayer_1579091003_58448021f2.access$5500(activity);
		activity.infoTitle = val$item.title;
		activity.infoYear = "";
		activity.infoAlbum = "";
		activity.infoArtist = "";
		activity.infoComment = "";
		activity.infoFileName = val$item.fileName;
		Audioplayer_1579091003_58448021f2.access$5100(activity);
		activity.infoDialogShown = true;
		activity.showDialog(2);
	}
}
