package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_Activity$17 implements MetadataCallback {
	final Audioplayer_Activity outer;
	final AudioItem audioItem;

	Audioplayer_Activity$17(Audioplayer_Activity outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audioplayer_Activity.access$5300(outer);

		outer.infoTitle = audioItem.title;
		// A null trackInfo still opens the dialog, with empty artist, album and genre.
		if (trackInfo != null) {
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
		outer.infoLocation = audioItem.location;

		Audioplayer_Activity.access$5100(outer);
		// infoAvailable is set before dialog 2 is shown, and dialog 3 is removed first.
		outer.infoAvailable = true;
		Audioplayer_Activity.access$5500(outer);
		outer.showDialog(2);
	}

}
