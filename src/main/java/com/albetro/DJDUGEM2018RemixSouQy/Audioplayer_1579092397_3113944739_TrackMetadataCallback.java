package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Fills the info fields from the metadata and then shows dialog 2, after removing dialog 3.
 */
final class Audioplayer_1579092397_3113944739_TrackMetadataCallback implements MetadataCallback {
    final /* synthetic */ AudioplayerActivity this$0;
    final /* synthetic */ AudioItem item;
    Audioplayer_1579092397_3113944739_TrackMetadataCallback(AudioplayerActivity outer, AudioItem item) {
        super();
        this.this$0 = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        this.this$0.infoTitle = this.item.title;
        // A null info gives empty strings rather than nulls, so the fields are always set before
        // the dialog is built.
        if (info != null) {
            this.this$0.infoArtist = info.artist;
            this.this$0.infoAlbum = info.album;
            this.this$0.infoYear = info.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.item.url;
        AudioplayerActivity.access$5100(this.this$0);
        // Set before showDialog(2) runs.
        this.this$0.infoReady = true;
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
