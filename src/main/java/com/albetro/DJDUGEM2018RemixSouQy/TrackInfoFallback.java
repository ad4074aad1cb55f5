/*
 * Runnable that fills the activity's track info fields from the audio item's title and URL alone,
 * blanks the remaining fields, and then shows dialog 2.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Shows the track info dialog with only the audio item's own data.
 */
final class TrackInfoFallback implements Runnable {
	final AudioItem audioItem;
	final AudioplayerActivity audioPlayer;

	TrackInfoFallback(AudioplayerActivity audioPlayer, AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		this.audioPlayer.finishInfoLoading();
		this.audioPlayer.prepareInfoDialog();
		audioPlayer.infoTitle = this.audioItem.title;
		// Blanks all four fields so none keeps a value from a previously shown track.
		audioPlayer.infoArtist = audioPlayer.infoAlbum = audioPlayer.infoGenre = audioPlayer.infoComment = "";
		audioPlayer.infoLocation = this.audioItem.url;
		audioPlayer.refreshTrackInfo();
		audioPlayer.infoReady = true;
		audioPlayer.showDialog(2);
	}
}
