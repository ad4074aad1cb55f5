package com.albetro.DJDUGEM2018RemixSouQy;

/*
 * Receives the track info/metadata for an item in the playlist
 * and displays it to the user
 */
final class MetadataFetchCallback implements MetadataCallback {

    final AudioplayerActivity owner;
    final AudioItem item;

    MetadataFetchCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);
        // Old track info is cleared first so nothing from the previous item survives into the
        // fields set below.
        owner.finishInfoLoading();

        owner.infoLocation = item.url;

        /**
         * If track info could be obtained, then use its values
         */
        if (trackInfo != null) {

            owner.infoTitle = trackInfo.title;
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;

        } else {  //failed to get metadata, just populate with empty strings

            owner.infoTitle = "";
            owner.infoArtist = "";
            owner.infoAlbum = "";

        }

        // The comment is always empty and the description always comes from the item, whether or
        // not metadata arrived.
        owner.infoComment = "";
        owner.infoDescription = item.description;

        owner.refreshTrackInfo();
        owner.infoReady = true;
        owner.prepareInfoDialog();
        owner.showDialog(2);
    }
}
