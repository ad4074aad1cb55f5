package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * The fallback without track info. Unlike AudioplayerInfoCallback, prepareInfoDialog runs here before
 * the fields are reset.
 */
final class AudioplayerInfoRunnable
implements Runnable {
    final AudioItem item;
    final AudioplayerActivity this$0;

    AudioplayerInfoRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.infoItemTitle = this.item.title;
        this.this$0.infoTitle = "";
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.item.url;
        AudioplayerActivity.access$5100(this.this$0);
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
