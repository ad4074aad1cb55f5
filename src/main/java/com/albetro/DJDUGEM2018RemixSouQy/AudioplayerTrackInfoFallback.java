package com.albetro.DJDUGEM2018RemixSouQy;

final class AudioplayerTrackInfoFallback implements Runnable {
    final AudioplayerActivity this$0;
    final AudioItem val$item;

    AudioplayerTrackInfoFallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.this$0 = audioplayerActivity;
        this.val$item = audioItem;
    }

    /**
     * Fallback that shows the info dialog with only title, location and description. All other fields are blank.
     */
    @Override // java.lang.Runnable
    public final void run() {
        this.this$0.removeDialog(3);
        AudioplayerActivity.access$5300(this.this$0);
        AudioplayerActivity.access$5500(this.this$0);
        this.this$0.infoTitle = this.val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoGenre = "";
        this.this$0.infoYear = "";
        this.this$0.infoComment = "";
        this.this$0.infoLocation = this.val$item.url;
        this.this$0.infoDescription = this.val$item.description;
        AudioplayerActivity.access$5100(this.this$0);
        // Set before dialog 2 is shown, as in the metadata path.
        this.this$0.infoReady = true;
        this.this$0.showDialog(2);
    }
}
