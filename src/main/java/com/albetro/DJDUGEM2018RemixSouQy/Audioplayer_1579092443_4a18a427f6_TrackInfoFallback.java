/*
 * Fallback when a track has no metadata: closes dialog 3, finishes loading and shows dialog 2 with
 * only the item's title and url; artist, album, year and comment become empty strings.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579092443_4a18a427f6_TrackInfoFallback implements Runnable {

	final AudioplayerActivity outer;

	final AudioItem item;

	Audioplayer_1579092443_4a18a427f6_TrackInfoFallback(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
    	outer.removeDialog(3);
		outer.finishInfoLoading();
		outer.prepareInfoDialog();
  		outer.infoTitle = item.title;
  		outer.infoArtist = "";
  		outer.infoAlbum = "";
  		outer.infoYear = "";
		outer.infoComment = "";
  		outer.infoLocation = item.url;
		outer.refreshTrackInfo();
	    outer.infoReady = true;
	    outer.showDialog(2);
	}
}
