package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * On success, every field is assigned before refreshDisplay and the dialog calls.
 */
final class AudioplayerInfoCallback implements TrackInfoCallback {
    final AudioItem item;
    final Audioplayer_1579092470_640a5ff538 this$0;

    AudioplayerInfoCallback(
            final Audioplayer_1579092470_640a5ff538 activity,
            final AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audioplayer_1579092470_640a5ff538.resetPlayback(this.this$0);
        this.this$0.itemTitle = this.item.title;
        // A null trackInfo gives empty strings rather than keeping the previous track's values.
        // trackYear is always cleared.
        if (trackInfo != null) {
            this.this$0.trackTitle = trackInfo.title;
            this.this$0.trackArtist = trackInfo.artist;
            this.this$0.trackAlbum = trackInfo.album;
        } else {
            this.this$0.trackTitle = "";
            this.this$0.trackArtist = "";
            this.this$0.trackAlbum = "";
        }
        this.this$0.trackYear = "";
        this.this$0.itemUrl = this.item.url;
        Audioplayer_1579092470_640a5ff538.refreshDisplay(this.this$0);
        this.this$0.infoReady = true;
        Audioplayer_1579092470_640a5ff538.prepareDialog(this.this$0);
        this.this$0.showDialog(2);
    }
}
