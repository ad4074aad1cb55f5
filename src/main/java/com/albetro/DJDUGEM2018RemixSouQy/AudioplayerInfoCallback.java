package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * On success, every field is assigned before refreshTrackInfo and the dialog calls.
 */
final class AudioplayerInfoCallback implements MetadataCallback {
    final AudioItem item;
    final AudioplayerActivity this$0;

    AudioplayerInfoCallback(
            final AudioplayerActivity activity,
            final AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        this.this$0.infoItemTitle = this.item.title;
        // A null trackInfo gives empty strings rather than keeping the previous track's values.
        // infoComment is always cleared.
        if (trackInfo != null) {
            this.this$0.infoTitle = trackInfo.title;
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
        } else {
            this.this$0.infoTitle = "";
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.item.url;
        AudioplayerActivity.access$5100(this.this$0);
        this.this$0.infoReady = true;
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
