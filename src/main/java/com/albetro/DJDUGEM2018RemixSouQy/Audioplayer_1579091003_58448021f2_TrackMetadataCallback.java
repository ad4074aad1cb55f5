/*
 * Fills the activity's track-info fields once metadata arrives for an AudioItem, and swaps dialog
 * 3 for dialog 2. Title and location come from the item, and artist, album and year come from the
 * TrackInfo when present. infoGenre and infoDescription are not written, so they keep whatever
 * values they had before.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091003_58448021f2_TrackMetadataCallback implements MetadataCallback
{

	final AudioplayerActivity activity;
	final AudioItem item;

	Audioplayer_1579091003_58448021f2_TrackMetadataCallback(AudioplayerActivity activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * With null TrackInfo, artist, album and year are set to empty strings, so nothing from an
	 * earlier item remains. The comment is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.finishInfoLoading();
		activity.infoTitle = item.title;
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoYear = trackInfo.year;
		} else
		{
			activity.infoYear = "";
			activity.infoAlbum = "";
			activity.infoArtist = "";
		}
		activity.infoComment = "";
		activity.infoLocation = item.url;
		activity.refreshTrackInfo();
		// infoReady is set before prepareInfoDialog and showDialog(2), so the dialog is built with
		// the info already marked as available.
		activity.infoReady = true;
		activity.prepareInfoDialog();
		activity.showDialog(2);
	}
}
