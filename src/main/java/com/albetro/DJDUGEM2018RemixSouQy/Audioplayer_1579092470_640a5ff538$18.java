package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * The fallback without track info. Unlike AudioplayerInfoCallback, prepareDialog runs here before
 * the fields are reset.
 */
final class AudioplayerInfoRunnable
implements Runnable {
    final AudioItem item;
    final Audioplayer_1579092470_640a5ff538 this$0;

    AudioplayerInfoRunnable(Audioplayer_1579092470_640a5ff538 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audioplayer_1579092470_640a5ff538.resetPlayback(this.this$0);
        Audioplayer_1579092470_640a5ff538.prepareDialog(this.this$0);
        this.this$0.itemTitle = this.item.title;
        this.this$0.trackTitle = "";
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.itemUrl = this.item.url;
        Audioplayer_1579092470_640a5ff538.refreshDisplay(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
