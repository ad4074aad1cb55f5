/*
 * Runnable that closes dialog 3, fills the activity's track-info fields from the audio item alone,
 * with title, artist, album and comment blank, and then shows dialog 2.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class ShowTrackDialogRunnable implements Runnable {

    final AudioplayerActivity activity;
    final AudioItem item;

    ShowTrackDialogRunnable(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.finishInfoLoading();
        activity.prepareInfoDialog();
        activity.infoLocation = item.url;
        activity.infoTitle = "";
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.refreshTrackInfo();
        // The ready flag is set only after every info field has been assigned.
        activity.infoReady = true;
        activity.showDialog(2);
    }
}
