/*
 * Runnable that ends a track-info request without metadata: after closing dialog 3 and finishing
 * the loading, it fills the info fields from the item and shows dialog 2.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Used when no metadata is available. Only the title and url come from the item; the artist,
 * album, year and comment fields are cleared before dialog 2 is shown.
 */
final class Audioplayer_1579092397_3113944739_TrackInfoFallback implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;
    Audioplayer_1579092397_3113944739_TrackInfoFallback(AudioplayerActivity outer, AudioItem item) {
        super();
        this.activity = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
            this.activity.removeDialog(3);
            this.activity.finishInfoLoading();
            // prepareInfoDialog is called before the fields below are written, so at that moment
            // they still hold whatever was last stored in them.
            this.activity.prepareInfoDialog();
            this.activity.infoTitle = this.item.title;
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
            this.activity.infoComment = "";
            this.activity.infoLocation = this.item.url;
            this.activity.refreshTrackInfo();
            // infoReady turns true only once all fields hold this item's values, just before
            // dialog 2 opens.
            this.activity.infoReady = true;
            this.activity.showDialog(2);
    }
}
