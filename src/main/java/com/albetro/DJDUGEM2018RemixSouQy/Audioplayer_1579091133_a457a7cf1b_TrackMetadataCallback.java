/*
 * MetadataCallback for one AudioItem that turns a lookup result into the info dialog. onTrackInfo
 * closes dialog 3 and calls finishInfoLoading. It copies the item's title and url, plus the
 * result's artist, album and genre, into the activity's info fields. It then refreshes them, sets
 * infoReady and shows dialog 2. A null result still opens the dialog, with those three fields
 * blank.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Fills the track info fields from the result, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1579091133_a457a7cf1b_TrackMetadataCallback implements MetadataCallback
{
	final AudioplayerActivity activity;
	final AudioItem audioItem;
	
	Audioplayer_1579091133_a457a7cf1b_TrackMetadataCallback(AudioplayerActivity audioplayer, AudioItem audioItem)
	{
		super();
		this.activity = audioplayer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		this.activity.finishInfoLoading();
		this.activity.infoTitle = this.audioItem.title;
		// Artist, album and genre become empty strings when no info came back, so no values from
		// an earlier track remain. The title and file name always come from the item.
		if (trackInfo != null)
		{
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		}
		else
		{
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoLocation = this.audioItem.url;
		this.activity.refreshTrackInfo();
		// Set before showDialog so the dialog finds the fields filled.
		this.activity.infoReady = true;
		// In this class prepareInfoDialog runs after every field is filled and infoReady is set.
		this.activity.prepareInfoDialog();
		this.activity.showDialog(2);
	}
}
