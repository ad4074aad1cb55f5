/*
 * Runnable that opens dialog 2 without metadata. It closes dialog 3, ends loading, prepares the
 * dialog, fills the player's info fields and shows it.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Same steps as the metadata callback, but with no track info. Every tag field is left empty and
 * only the item's own title and description are used.
 */
final class Audioplayer_1579091496_63ddde16cb_TrackInfoFallback implements Runnable {
    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1579091496_63ddde16cb_TrackInfoFallback
            (@SuppressWarnings("hiding") AudioplayerActivity player,
             @SuppressWarnings("hiding") AudioItem item) {
        this.player = player;
        this.item = item;
    }


    @Override
    public final void run() {
        player.removeDialog(3);
        player.finishInfoLoading();
        player.prepareInfoDialog();
        // The item's title goes to infoItemTitle, while infoTitle, which the metadata callback
        // fills from the tags, is blanked here.
        player.infoItemTitle = item.title;
        player.infoTitle = "";
        player.infoAlbum = "";
        player.infoArtist = "";
        player.infoComment = "";
        player.infoDescription = item.description;
        player.refreshTrackInfo();
        // infoReady is set after refreshTrackInfo and before showDialog(2).
        player.infoReady = true;
        player.showDialog(2);
    }
}
