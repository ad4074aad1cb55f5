/*
 * Success path of a metadata read: onTrackInfo swaps dialog 3 for dialog 2 after filling the info
 * fields, title and location from the item, artist, album and year from trackInfo or empty when it
 * is null.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579092443_4a18a427f6_TrackMetadataCallback implements MetadataCallback {

	final AudioplayerActivity outer;

	final AudioItem item;

	Audioplayer_1579092443_4a18a427f6_TrackMetadataCallback(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	// 3: progress dialog, 2: track info dialog
    	outer.removeDialog(3);
		outer.finishInfoLoading();
  		outer.infoTitle = item.title;
    	if (trackInfo != null) {
    		outer.infoArtist = trackInfo.artist;
    		outer.infoAlbum = trackInfo.album;
    		outer.infoYear = trackInfo.year;
    	} else {
    		outer.infoArtist = "";
    		outer.infoAlbum = "";
    		outer.infoYear = "";
    	}
		outer.infoComment = "";
  		outer.infoLocation = item.url;
		outer.refreshTrackInfo();
	    // Set before showDialog(2) so that dialog sees the flag.
	    outer.infoReady = true;
		outer.prepareInfoDialog();
	    outer.showDialog(2);
    }
}
