package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Used when no metadata is available. Only the title and url come from the item; the artist,
 * album, year and comment fields are cleared before dialog 2 is shown.
 */
final class Audioplayer_1579092397_3113944739_TrackInfoFallback implements Runnable {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem item;
    Audioplayer_1579092397_3113944739_TrackInfoFallback(AudioplayerActivity outer, AudioItem item) {
        super();
        this.this$0 = outer;
        this.item = item;
    }
    
    @Override
    public final void run() {
            this.this$0.removeDialog(3);
            AudioplayerActivity.access$5300(this.this$0);
            AudioplayerActivity.access$5500(this.this$0);
            this.this$0.infoTitle = this.item.title;
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
            this.this$0.infoComment = "";
            this.this$0.infoLocation = this.item.url;
            AudioplayerActivity.access$5100(this.this$0);
            this.this$0.infoReady = true;
            this.this$0.showDialog(2);
    }
}
