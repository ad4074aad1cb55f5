/*
 * Metadata callback that closes dialog 3 and takes location and description from the item. It
 * copies title, artist and album from the received info into the activity, then shows dialog 2.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class TrackMetadataCallback implements MetadataCallback {

    final AudioplayerActivity activity;
    final AudioItem item;

    TrackMetadataCallback(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.finishInfoLoading();
        activity.infoLocation = item.url;
        // A null info still leads to the dialog, with empty tags written over whatever the fields
        // held before.
        if (info != null) {
            activity.infoTitle = info.title;
            activity.infoArtist = info.artist;
            activity.infoAlbum = info.album;
        }
        else {
            activity.infoTitle = "";
            activity.infoArtist = "";
            activity.infoAlbum = "";
        }
        activity.infoComment = "";
        activity.infoDescription = item.description;
        activity.refreshTrackInfo();
        activity.infoReady = true;
        // Unlike ShowTrackDialogRunnable, this calls prepareInfoDialog after the fields are filled
        // and the ready flag is set.
        activity.prepareInfoDialog();
        activity.showDialog(2);
    }
}
