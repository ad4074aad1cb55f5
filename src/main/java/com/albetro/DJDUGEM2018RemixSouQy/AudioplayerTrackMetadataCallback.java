package com.albetro.DJDUGEM2018RemixSouQy;

final class AudioplayerTrackMetadataCallback implements MetadataCallback {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerTrackMetadataCallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.this$0 = audioplayerActivity;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        // With no track info, artist, album, genre and year become empty strings rather than null. The
        // comment is always blank.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoGenre = trackInfo.genre;
            this.this$0.infoYear = trackInfo.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoGenre = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.url;
        this.this$0.infoDescription = this.val$item.description;
        AudioplayerActivity.access$5100(this.this$0);
        // Set before showDialog(2) so anything it triggers sees complete fields.
        this.this$0.infoReady = true;
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
