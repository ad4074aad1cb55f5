/*
 * Fills the activity's track-info fields once metadata arrives for an AudioItem, then replaces
 * dialog 3 with dialog 2. Title and description come from the item. Artist, album and genre come
 * from the TrackInfo when it is present.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091076_0758cbb0d8_TrackMetadataCallback implements MetadataCallback {
  Audioplayer_1579091076_0758cbb0d8_TrackMetadataCallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
    activity = audioplayerActivity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Removes dialog 3 before dialog 2 is filled in and shown.
    activity.removeDialog(3);
    activity.finishInfoLoading();
    activity.infoTitle = item.title;
    // Without track info, the metadata fields are set to empty strings, never null.
    if (trackInfo != null) {
      activity.infoArtist = trackInfo.artist;
      activity.infoAlbum = trackInfo.album;
      activity.infoGenre = trackInfo.genre;
    }
    else {
      activity.infoArtist = "";
      activity.infoAlbum = "";
      activity.infoGenre = "";
    }
    activity.infoComment = "";
    // infoYear and infoLocation are not written here, so they keep whatever earlier code left in
    // them.
    activity.infoDescription = item.description;
    activity.refreshTrackInfo();
    // The flag and the fields are set before prepareInfoDialog, so the dialog is built from
    // the new values.
    activity.infoReady = true;
    activity.prepareInfoDialog();
    activity.showDialog(2);
  }

  private final AudioplayerActivity activity;
  private final AudioItem item;
}
