/*
 * Runnable that still opens the info dialog when no metadata is available. It closes dialog 3,
 * calls finishInfoLoading and prepares dialog 2, then fills the activity's info fields from the
 * item alone and shows dialog 2.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Shows the same dialog as the metadata callback, but with only the title and file name. Every
 * other field is blanked.
 */
final class Audioplayer_1579091133_a457a7cf1b_TrackInfoFallback implements Runnable
{
	final AudioplayerActivity activity;
	final AudioItem audioItem;
	
	Audioplayer_1579091133_a457a7cf1b_TrackInfoFallback(AudioplayerActivity audioplayer, AudioItem audioItem)
	{
		super();
		this.activity = audioplayer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		this.activity.finishInfoLoading();
		// prepareInfoDialog runs here before the fields below are assigned; the metadata callback
		// calls it after them.
		this.activity.prepareInfoDialog();
		this.activity.infoTitle = this.audioItem.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoLocation = this.audioItem.url;
		this.activity.refreshTrackInfo();
		this.activity.infoReady = true;
		this.activity.showDialog(2);
	}
}
