package com.albetro.DJDUGEM2018RemixSouQy;

/*
 * Receives the track info/metadata for an item in the playlist
 * and displays it to the user
 */
final class MetadataFetchCallback implements MetadataCallback {

    final Audioplayer_1579090784_d666bd096f owner;
    final AudioItem item;

    MetadataFetchCallback(Audioplayer_1579090784_d666bd096f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        owner.removeDialog(3);
        // Old track info is cleared first so nothing from the previous item survives into the
        // fields set below.
        Audioplayer_1579090784_d666bd096f.clearTrackInfo(owner);

        owner.trackUrl = item.url;

        /**
         * If track info could be obtained, then use its values
         */
        if (trackInfo != null) {

            owner.trackTitle = trackInfo.title;
            owner.trackArtist = trackInfo.artist;
            owner.trackAlbum = trackInfo.album;

        } else {  //failed to get metadata, just populate with empty strings

            owner.trackTitle = "";
            owner.trackArtist = "";
            owner.trackAlbum = "";

        }

        // The comment is always empty and the description always comes from the item, whether or
        // not metadata arrived.
        owner.trackComment = "";
        owner.trackDescription = item.description;

        Audioplayer_1579090784_d666bd096f.showTrackInfo(owner);
        owner.trackInfoShown = true;
        Audioplayer_1579090784_d666bd096f.resetPlaybackState(owner);
        owner.showDialog(2);
    }
}
