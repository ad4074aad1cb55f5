/*
 * handleItemLoaded runs this on the UI thread when the lookup result has no path, so the dialog is
 * built from the playlist item alone.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class AudioplayerTrackInfoFallback implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerTrackInfoFallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.activity = audioplayerActivity;
        this.item = audioItem;
    }

    /**
     * Fallback that shows the info dialog with only title, location and description. All other fields are blank.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.finishInfoLoading();
        // Removing dialog 2 before the fields change does no harm: the dialog is built only by
        // showDialog(2), after refreshTrackInfo.
        this.activity.prepareInfoDialog();
        // The title goes into infoTitle, which refreshTrackInfo formats, so the item's title shows
        // in the dialog.
        this.activity.infoTitle = this.item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoGenre = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.url;
        this.activity.infoDescription = this.item.description;
        this.activity.refreshTrackInfo();
        // Set before dialog 2 is shown, as in the metadata path.
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
