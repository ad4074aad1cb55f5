package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Fills the player's track info fields from the received track info and shows the track info dialog.
 */
final class TrackInfoReceiver implements MetadataCallback {
	final AudioItem audioItem;
	final Audioplayer_1579091959_f3af534155 audioPlayer;

	TrackInfoReceiver(Audioplayer_1579091959_f3af534155 audioPlayer, AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Show the track info.
		this.audioPlayer.removeDialog(3);
		Audioplayer_1579091959_f3af534155.setDiscardAds(this.audioPlayer);
		audioPlayer.trackTitle = this.audioItem.title;
		// Without track info, the fields are cleared so no values remain from a previous track.
		if (trackInfo != null) {
			audioPlayer.trackArtist = trackInfo.artist;
			audioPlayer.trackAlbum = trackInfo.album;
			audioPlayer.trackGenre = trackInfo.genre;
		} else {
			audioPlayer.trackArtist = "";
			audioPlayer.trackAlbum = "";
			audioPlayer.trackGenre = "";
		}
		audioPlayer.trackComment = "";
		audioPlayer.trackUrl = this.audioItem.url;
		Audioplayer_1579091959_f3af534155.refreshTrackInfo(audioPlayer);
		// Set after the fields are refreshed and before the dialog opens.
		audioPlayer.trackInfoLoaded = true;
		Audioplayer_1579091959_f3af534155.setProgBar(this.audioPlayer);
		this.audioPlayer.showDialog(2);
	}
}
