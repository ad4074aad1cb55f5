/*
 * Runnable that fills the owner activity's track-info fields for an item without metadata, using
 * the item's url and description and empty title, artist, album and comment. It then refreshes the
 * display, marks the info ready and shows dialog 2.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/*
 * Shows the track info of an item without any metadata
 */
final class ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final AudioplayerActivity owner;

    ShowTrackInfoTask(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        owner.finishInfoLoading();

        owner.prepareInfoDialog();

        owner.infoLocation = item.url;

        owner.infoTitle = "";
        owner.infoArtist = "";
        owner.infoAlbum = "";

        owner.infoComment = "";
        owner.infoDescription = item.description;

        owner.refreshTrackInfo();
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
