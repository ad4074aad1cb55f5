/*
 * Completes a metadata read for the item it was made with. Title and location always come from the
 * item, never from the TrackInfo; artist, album and year come from the TrackInfo when there is
 * one.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Fills the info fields from the metadata and then shows dialog 2, after removing dialog 3.
 */
final class Audioplayer_1579092397_3113944739_TrackMetadataCallback implements MetadataCallback {
    final AudioplayerActivity activity;
    final AudioItem item;
    Audioplayer_1579092397_3113944739_TrackMetadataCallback(AudioplayerActivity outer, AudioItem item) {
        super();
        this.activity = outer;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        // Runs on both outcomes, with or without info, before any field is written.
        this.activity.finishInfoLoading();
        this.activity.infoTitle = this.item.title;
        // A null info gives empty strings rather than nulls, so the fields are always set before
        // the dialog is built.
        if (info != null) {
            // Non-null info fields are copied as they are, so a null artist inside info stays
            // null; the comment is emptied on every call.
            this.activity.infoArtist = info.artist;
            this.activity.infoAlbum = info.album;
            this.activity.infoYear = info.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.url;
        this.activity.refreshTrackInfo();
        // Set before showDialog(2) runs.
        this.activity.infoReady = true;
        this.activity.prepareInfoDialog();
        this.activity.showDialog(2);
    }
}
