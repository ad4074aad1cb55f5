package com.albetro.DJDUGEM2018RemixSouQy;

final
class Audioplayer_1579091308_0114c286e5$17 implements MetadataCallback {
    final Audioplayer_1579091308_0114c286e5 activity;
    final AudioItem item;

    Audioplayer_1579091308_0114c286e5$17(Audioplayer_1579091308_0114c286e5 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are filled. A null trackInfo blanks artist, album
        // and year. Genre is always blank. infoLoaded is set before dialog 2 is shown.
        this.activity.removeDialog(3);
        Audioplayer_1579091308_0114c286e5.access$5300(this.activity);
        this.activity.title = this.item.title;
        if(trackInfo == null) {
            this.activity.artist = "";
            this.activity.album = "";
            this.activity.year = "";
        }
        else {
            this.activity.artist = trackInfo.artist;
            this.activity.album = trackInfo.album;
            this.activity.year = trackInfo.year;
        }

        this.activity.genre = "";
        this.activity.artwork = this.item.artwork;
        Audioplayer_1579091308_0114c286e5.access$5100(this.activity);
        this.activity.infoLoaded = true;
        Audioplayer_1579091308_0114c286e5.access$5500(this.activity);
        this.activity.showDialog(2);
    }
}
