/*
 * MetadataCallback for one AudioItem that turns a lookup result into dialog 2. onTrackInfo closes
 * dialog 3 and ends loading. It sets the title and infoLocation from the item, and artist, album
 * and year from the result. It then refreshes the track info, marks it ready, prepares the dialog
 * and shows it.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final
class Audioplayer_1579091308_0114c286e5_TrackMetadataCallback implements MetadataCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1579091308_0114c286e5_TrackMetadataCallback(AudioplayerActivity activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled. A null trackInfo blanks artist, album
        // and year. Genre is always blank. infoReady is set before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.finishInfoLoading();
        this.activity.infoTitle = this.item.title;
        if(trackInfo == null) {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        else {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoYear = trackInfo.year;
        }

        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.url;
        // refreshTrackInfo is called only once all six fields above hold their new values.
        this.activity.refreshTrackInfo();
        this.activity.infoReady = true;
        this.activity.prepareInfoDialog();
        this.activity.showDialog(2);
    }
}
