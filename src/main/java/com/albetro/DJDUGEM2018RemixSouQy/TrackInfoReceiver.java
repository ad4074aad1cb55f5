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
		AudioplayerActivity.access$5300(this.audioPlayer);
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
		AudioplayerActivity.access$5100(audioPlayer);
		// Set after the fields are refreshed and before the dialog opens.
		audioPlayer.infoReady = true;
		AudioplayerActivity.access$5500(this.audioPlayer);
		this.audioPlayer.showDialog(2);
	}
}
