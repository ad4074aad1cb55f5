/*
 * Runnable that opens dialog 2 for an item whose metadata could not be read. It ends loading,
 * prepares the dialog, sets the owner's info fields, refreshes them and shows the dialog.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * A callback for AudioplayerActivity.
 */
final class Audioplayer_1579091381_be3ec4ac8c_TrackInfoFallback implements Runnable {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1579091381_be3ec4ac8c_TrackInfoFallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        // Path without metadata: title and description come from the item, every other field is
        // emptied, and dialog 2 still opens.
        owner.removeDialog(3);
        owner.finishInfoLoading();
        // prepareInfoDialog runs here before the fields are assigned, whereas the metadata
        // callback calls it after setting infoReady.
        owner.prepareInfoDialog();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoYear = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        owner.refreshTrackInfo();
        // Marked as loaded even though no metadata was obtained.
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
