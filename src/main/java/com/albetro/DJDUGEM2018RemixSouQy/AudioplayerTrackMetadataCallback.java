/*
 * Fills the activity's track-info fields once metadata arrives for one AudioItem, then shows
 * dialog 2 in place of dialog 3. Title, location and description always come from the item.
 * Artist, album, genre and year come from the TrackInfo when it is present.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class AudioplayerTrackMetadataCallback implements MetadataCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerTrackMetadataCallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.activity = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.finishInfoLoading();
        this.activity.infoTitle = this.item.title;
        // With no track info, artist, album, genre and year become empty strings rather than null. The
        // comment is always blank.
        if (trackInfo != null) {
            this.activity.infoArtist = trackInfo.artist;
            this.activity.infoAlbum = trackInfo.album;
            this.activity.infoGenre = trackInfo.genre;
            this.activity.infoYear = trackInfo.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoGenre = "";
            this.activity.infoYear = "";
        }
        this.activity.infoComment = "";
        this.activity.infoLocation = this.item.url;
        this.activity.infoDescription = this.item.description;
        // refreshTrackInfo runs only after every info field has been assigned, so it sees the
        // complete set for this item.
        this.activity.refreshTrackInfo();
        // Set before showDialog(2) so anything it triggers sees complete fields.
        this.activity.infoReady = true;
        // prepareInfoDialog runs after the fields and infoReady are final, so dialog 2 is built
        // from this item's values.
        this.activity.prepareInfoDialog();
        this.activity.showDialog(2);
    }
}
