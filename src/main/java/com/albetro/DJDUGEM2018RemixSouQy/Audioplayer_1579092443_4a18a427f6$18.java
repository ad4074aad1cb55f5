package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579092443_4a18a427f6$18 implements Runnable {

	final Audioplayer_1579092443_4a18a427f6 outer;

	final AudioItem item;

	Audioplayer_1579092443_4a18a427f6$18(Audioplayer_1579092443_4a18a427f6 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
    	outer.removeDialog(3);
		Audioplayer_1579092443_4a18a427f6.access$5300(outer);
		Audioplayer_1579092443_4a18a427f6.access$5500(outer);
  		outer.infoTitle = item.title;
  		outer.infoArtist = "";
  		outer.infoAlbum = "";
  		outer.infoYear = "";
		outer.infoComment = "";
  		outer.infoFile = item.file;
		Audioplayer_1579092443_4a18a427f6.access$5100(outer);
	    outer.showingTrackInfo = true;
	    outer.showDialog(2);
	}
}
