/*
 * Runnable that ends a track-info request without metadata by closing dialog 3, finishing the
 * loading, and showing dialog 2 filled from the item alone.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_Activity_TrackInfoFallback implements Runnable {
	final AudioplayerActivity outer;
	final AudioItem audioItem;

	Audioplayer_Activity_TrackInfoFallback(AudioplayerActivity outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Shows dialog 2 with only the title and location. The artist, album, genre and comment
		// are left empty.
		outer.removeDialog(3);
		outer.finishInfoLoading();
		outer.prepareInfoDialog();
		outer.infoTitle = audioItem.title;
		outer.infoArtist = "";
		outer.infoAlbum = "";
		outer.infoGenre = "";
		outer.infoComment = "";
		outer.infoLocation = audioItem.url;
		outer.refreshTrackInfo();
		// Set only once every field holds this item's values.
		outer.infoReady = true;
		outer.showDialog(2);
	}

}
