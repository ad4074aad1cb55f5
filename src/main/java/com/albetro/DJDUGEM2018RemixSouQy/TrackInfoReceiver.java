package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Fills the player's track info fields from the received track info and shows the track info dialog.
 */
final class TrackInfoReceiver implements MetadataCallback {
	final AudioItem audioItem;
	final AudioplayerActivity audioPlayer;

	TrackInfoReceiver(AudioplayerActivity audioPlayer, AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Show the track info.
		this.audioPlayer.removeDialog(3);
		this.audioPlayer.finishInfoLoading();
		audioPlayer.infoTitle = this.audioItem.title;
		// Without track info, the fields are cleared so no values remain from a previous track.
		if (trackInfo != null) {
			audioPlayer.infoArtist = trackInfo.artist;
			audioPlayer.infoAlbum = trackInfo.album;
			audioPlayer.infoGenre = trackInfo.genre;
		} else {
			audioPlayer.infoArtist = "";
			audioPlayer.infoAlbum = "";
			audioPlayer.infoGenre = "";
		}
		audioPlayer.infoComment = "";
		audioPlayer.infoLocation = this.audioItem.url;
		audioPlayer.refreshTrackInfo();
		// Set after the fields are refreshed and before the dialog opens.
		audioPlayer.infoReady = true;
		this.audioPlayer.prepareInfoDialog();
		this.audioPlayer.showDialog(2);
	}
}
