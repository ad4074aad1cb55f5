/*
 * Fills the activity's info fields from a TrackInfo and shows dialog 2. It closes dialog 3, clears
 * the old fields, copies title, artist and album, sets the location to the item's url, then
 * refreshes the text and rebuilds the dialog.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * On success, every field is assigned before refreshTrackInfo and the dialog calls.
 */
final class AudioplayerInfoCallback implements MetadataCallback {
    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerInfoCallback(
            final AudioplayerActivity activity,
            final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.finishInfoLoading();
        this.activity.infoItemTitle = this.item.title;
        // A null trackInfo gives empty strings rather than keeping the previous track's values.
        // infoComment is always cleared.
        if (trackInfo != null) {
            this.activity.infoTitle = trackInfo.title;
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
        } else {
            this.activity.infoTitle = "";
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
        }
        this.activity.infoComment = "";
        // This is the item's url as stored, not the full address that trackUrl builds.
        this.activity.infoLocation = this.item.url;
        this.activity.refreshTrackInfo();
        this.activity.infoReady = true;
        // The text was refreshed above because the rebuilt dialog takes infoText as its message.
        this.activity.prepareInfoDialog();
        this.activity.showDialog(2);
    }
}
