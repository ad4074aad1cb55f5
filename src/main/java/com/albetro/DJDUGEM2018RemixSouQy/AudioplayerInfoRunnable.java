/*
 * Shows dialog 2 for an item without metadata: it closes dialog 3, clears the fields and fills
 * only the location.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * The fallback without track info. Unlike AudioplayerInfoCallback, prepareInfoDialog runs here before
 * the fields are reset.
 */
final class AudioplayerInfoRunnable
implements Runnable {
    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerInfoRunnable(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.finishInfoLoading();
        this.activity.prepareInfoDialog();
        // The item title goes to infoItemTitle, which refreshTrackInfo does not format, so the
        // dialog text shows an empty title.
        this.activity.infoItemTitle = this.item.title;
        this.activity.infoTitle = "";
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.url;
        this.activity.refreshTrackInfo();
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
