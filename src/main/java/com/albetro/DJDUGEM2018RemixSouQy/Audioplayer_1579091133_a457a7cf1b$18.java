package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Shows the same dialog as the metadata callback, but with only the title and file name. Every
 * other field is blanked.
 */
final class Audioplayer_1579091133_a457a7cf1b$18 implements Runnable
{
	final Audioplayer_1579091133_a457a7cf1b activity;
	final AudioItem audioItem;
	
	Audioplayer_1579091133_a457a7cf1b$18(Audioplayer_1579091133_a457a7cf1b audioplayer, AudioItem audioItem)
	{
		super();
		this.activity = audioplayer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void run()
	{
		this.activity.removeDialog(3);
		Audioplayer_1579091133_a457a7cf1b.access$5300(this.activity);
		Audioplayer_1579091133_a457a7cf1b.access$5500(this.activity);
		Audioplayer_1579091133_a457a7cf1b audioplayer = this.activity;
		AudioItem selectedItem = this.audioItem;
		audioplayer.trackInfoTitle = selectedItem.title;
		Audioplayer_1579091133_a457a7cf1b player = this.activity;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoGenre = "";
		player.trackInfoComment = "";
		player.trackInfoFileName = selectedItem.fileName;
		Audioplayer_1579091133_a457a7cf1b.access$5100(player);
		this.activity.trackInfoReady = true;
		this.activity.showDialog(2);
	}
}
