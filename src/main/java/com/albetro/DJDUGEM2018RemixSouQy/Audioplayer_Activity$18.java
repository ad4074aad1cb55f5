package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_Activity$18 implements Runnable {
	final Audioplayer_Activity outer;
	final AudioItem audioItem;

	Audioplayer_Activity$18(Audioplayer_Activity outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the title and location. The artist, album, genre and comment
		// are left empty.
		outer.removeDialog(3);
		Audioplayer_Activity.access$5300(outer);
		Audioplayer_Activity.access$5500(outer);
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = audioItem.location;
		Audioplayer_Activity.access$5100(outer);
		outer.infoAvailable = true;
		outer.showDialog(2);
	}

}
