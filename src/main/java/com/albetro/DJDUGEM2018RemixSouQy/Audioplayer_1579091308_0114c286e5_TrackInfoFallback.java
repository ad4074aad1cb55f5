/*
 * Runnable that still opens dialog 2 when no metadata was obtained, filling the activity's info
 * fields from the item alone.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final
class Audioplayer_1579091308_0114c286e5_TrackInfoFallback implements Runnable {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1579091308_0114c286e5_TrackInfoFallback(AudioplayerActivity activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same outcome as the track-info callback, but without track info: only the title and
        // location come from the item. Here prepareInfoDialog runs before the fields are set, not
        // after.
        this.activity.removeDialog(3);
        this.activity.finishInfoLoading();
        this.activity.prepareInfoDialog();
        this.activity.infoTitle = this.item.title;
        // Artist, album, year and comment are set to empty strings rather than null, which
        // overwrites any values left from an earlier track.
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.url;
        // refreshTrackInfo runs only after every field is set, and infoReady is raised just before
        // showDialog(2).
        this.activity.refreshTrackInfo();
        this.activity.infoReady = true;
        this.activity.showDialog(2);
    }
}
