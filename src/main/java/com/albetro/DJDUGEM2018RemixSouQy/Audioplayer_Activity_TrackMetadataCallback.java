/*
 * Finishes a metadata read for one item: onTrackInfo ends the loading, fills the activity's info
 * fields and opens dialog 2. Title and location always come from the item and the comment is
 * always cleared.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_Activity_TrackMetadataCallback implements MetadataCallback {
	final AudioplayerActivity outer;
	final AudioItem audioItem;

	Audioplayer_Activity_TrackMetadataCallback(AudioplayerActivity outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.finishInfoLoading();

		outer.infoTitle = audioItem.title;
		// A null trackInfo still opens the dialog, with empty artist, album and genre.
		if (trackInfo != null) {
			// Non-null trackInfo fields are copied as they are, so a null genre inside it stays
			// null.
			outer.infoArtist = trackInfo.artist;
			outer.infoAlbum = trackInfo.album;
			outer.infoGenre = trackInfo.genre;
		}
		else {
			outer.infoArtist = "";
			outer.infoAlbum = "";
			outer.infoGenre = "";
		}
		outer.infoComment = "";
		outer.infoLocation = audioItem.url;

		outer.refreshTrackInfo();
		// infoReady is set before dialog 2 is shown, and dialog 3 is removed first.
		outer.infoReady = true;
		outer.prepareInfoDialog();
		outer.showDialog(2);
	}

}
