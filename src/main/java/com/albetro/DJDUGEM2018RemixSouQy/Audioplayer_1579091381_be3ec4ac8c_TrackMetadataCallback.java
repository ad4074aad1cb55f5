/*
 * MetadataCallback bound to one owner activity and AudioItem. onTrackInfo closes dialog 3 and ends
 * loading. It fills title and description from the item, and artist, album and year from the
 * metadata. It then refreshes the track info, marks it ready, and prepares and shows dialog 2. A
 * null metadata object still leads to the dialog, with its tag fields blank.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * A callback for AudioplayerActivity.
 */
final class Audioplayer_1579091381_be3ec4ac8c_TrackMetadataCallback implements MetadataCallback {
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1579091381_be3ec4ac8c_TrackMetadataCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo metaData) {
        // Dialog 3 is removed before dialog 2 is shown with the new details.
        owner.removeDialog(3);
        owner.finishInfoLoading();

        owner.infoTitle = item.title;

        if (metaData != null) {
            owner.infoArtist = metaData.artist;
            owner.infoAlbum = metaData.album;
            owner.infoYear = metaData.year;
        } else {
            // Without metadata these fields are cleared, so values from an earlier track are not
            // shown.
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }

        // This callback never fills in extra info.
        owner.infoComment = "";

        owner.infoDescription = item.description;

        owner.refreshTrackInfo();
        // Set before dialog 2 is shown.
        owner.infoReady = true;
        // prepareInfoDialog comes after infoReady here, once every field is filled.
        owner.prepareInfoDialog();
        owner.showDialog(2);
    }
}
