package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Fills the track info fields from the result, then shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1579091133_a457a7cf1b$17 implements MetadataCallback
{
	final Audioplayer_1579091133_a457a7cf1b activity;
	final AudioItem audioItem;
	
	Audioplayer_1579091133_a457a7cf1b$17(Audioplayer_1579091133_a457a7cf1b audioplayer, AudioItem audioItem)
	{
		super();
		this.activity = audioplayer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);
		Audioplayer_1579091133_a457a7cf1b.access$5300(this.activity);
		Audioplayer_1579091133_a457a7cf1b audioplayer = this.activity;
		AudioItem selectedItem = this.audioItem;
		audioplayer.trackInfoTitle = selectedItem.title;
		// Artist, album and genre become empty strings when no info came back, so no values from
		// an earlier track remain. The title and file name always come from the item.
		if (trackInfo != null)
		{
			Audioplayer_1579091133_a457a7cf1b player = this.activity;
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoGenre = trackInfo.genre;
		}
		else
		{
			Audioplayer_1579091133_a457a7cf1b player = this.activity;
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoGenre = "";
		}
		this.activity.trackInfoComment = "";
		this.activity.trackInfoFileName = selectedItem.fileName;
		Audioplayer_1579091133_a457a7cf1b.access$5100(this.activity);
		// Set before showDialog so the dialog finds the fields filled.
		this.activity.trackInfoReady = true;
		Audioplayer_1579091133_a457a7cf1b.access$5500(this.activity);
		this.activity.showDialog(2);
	}
}
