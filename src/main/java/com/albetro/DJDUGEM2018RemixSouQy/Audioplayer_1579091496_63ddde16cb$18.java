package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Same steps as the metadata callback, but with no track info. Every tag field is left empty and
 * only the item's own title and description are used.
 */
final class Audioplayer_1579091496_63ddde16cb$18 implements Runnable {
    final Audioplayer_1579091496_63ddde16cb player;
    final AudioItem item;

    Audioplayer_1579091496_63ddde16cb$18
            (@SuppressWarnings("hiding") Audioplayer_1579091496_63ddde16cb player,
             @SuppressWarnings("hiding") AudioItem item) {
        this.player = player;
        this.item = item;
    }


    @Override
    public final void run() {
        player.removeDialog(3);
        Audioplayer_1579091496_63ddde16cb.access$5300(player);
        Audioplayer_1579091496_63ddde16cb.access$5500(player);
        player.infoItemTitle = item.title;
        player.infoTitle = "";
        player.infoAlbum = "";
        player.infoArtist = "";
        player.infoAlbumArtist = "";
        player.infoItemDescription = item.description;
        Audioplayer_1579091496_63ddde16cb.access$5100(player);
        player.infoReady = true;
        player.showDialog(2);
    }
}
