package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Shows the track info dialog with only the audio item's own data.
 */
final class TrackInfoFallback implements Runnable {
	final AudioItem audioItem;
	final Audioplayer_1579091959_f3af534155 audioPlayer;

	TrackInfoFallback(Audioplayer_1579091959_f3af534155 audioPlayer, AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		audioPlayer.removeDialog(3);
		Audioplayer_1579091959_f3af534155.setDiscardAds(this.audioPlayer);
		Audioplayer_1579091959_f3af534155.setProgBar(this.audioPlayer);
		audioPlayer.trackTitle = this.audioItem.title;
		// Chained assignment: all four fields become empty strings.
		audioPlayer.trackArtist = audioPlayer.trackAlbum = audioPlayer.trackGenre = audioPlayer.trackComment = "";
		audioPlayer.trackUrl = this.audioItem.url;
		Audioplayer_1579091959_f3af534155.refreshTrackInfo(audioPlayer);
		audioPlayer.trackInfoLoaded = true;
		audioPlayer.showDialog(2);
	}
}
