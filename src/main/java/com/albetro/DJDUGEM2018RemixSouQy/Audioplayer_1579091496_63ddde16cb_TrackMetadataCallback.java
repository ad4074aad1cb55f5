/*
 * MetadataCallback for one AudioItem that turns a tag lookup into dialog 2 on the player.
 * onTrackInfo closes dialog 3 and ends loading. It puts the item's title in infoItemTitle and its
 * description in infoDescription, and copies title, album and artist from the tags. It then
 * refreshes the track info, marks it ready, and prepares and shows the dialog.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091496_63ddde16cb_TrackMetadataCallback implements MetadataCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1579091496_63ddde16cb_TrackMetadataCallback
            (@SuppressWarnings("hiding") AudioplayerActivity player,
             @SuppressWarnings("hiding") AudioItem item) {
        this.player = player;
        this.item = item;
    }


    @Override
    public final void onTrackInfo (final TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        player.removeDialog(3);
        player.finishInfoLoading();
        // infoItemTitle holds the item's own title, kept apart from infoTitle, which comes from
        // the tags below.
        player.infoItemTitle = item.title;


        // Without track info the fields are set to empty strings rather than null.
        if (trackInfo != null) {
            player.infoTitle = trackInfo.title;
            player.infoAlbum = trackInfo.album;
            player.infoArtist = trackInfo.artist;
        }
        else {
            player.infoTitle = "";
            player.infoAlbum = "";
            player.infoArtist = "";
        }


        // Always cleared, because this callback supplies no album artist.
        player.infoComment = "";
        player.infoDescription = item.description;
        player.refreshTrackInfo();
        // Set only after every info field above has been filled.
        player.infoReady = true;
        player.prepareInfoDialog();
        player.showDialog(2);
    }
}
