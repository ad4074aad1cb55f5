package com.albetro.DJDUGEM2018RemixSouQy;

/*
 * Shows the track info of an item without any metadata
 */
final class ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audioplayer_1579090784_d666bd096f owner;

    ShowTrackInfoTask(Audioplayer_1579090784_d666bd096f owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);
        // Cleared before filling so no earlier track's values remain.
        Audioplayer_1579090784_d666bd096f.clearTrackInfo(owner);

        Audioplayer_1579090784_d666bd096f.resetPlaybackState(owner);

        owner.trackUrl = item.url;

        // With no metadata, title, artist, album and comment are empty; only URL and description
        // come from the item.
        owner.trackTitle = "";
        owner.trackArtist = "";
        owner.trackAlbum = "";

        owner.trackComment = "";
        owner.trackDescription = item.description;

        Audioplayer_1579090784_d666bd096f.showTrackInfo(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }
}
