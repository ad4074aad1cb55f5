/*
 * Runnable that fills the activity's track-info fields from the AudioItem alone, clearing artist,
 * album, genre and comment, and shows dialog 2 in place of dialog 3.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091076_0758cbb0d8_TrackInfoFallback implements Runnable {
  Audioplayer_1579091076_0758cbb0d8_TrackInfoFallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
    activity = audioplayerActivity;
    item = audioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.finishInfoLoading();
    // prepareInfoDialog runs before the fields are set. infoYear and infoLocation are not written
    // here, so they keep their earlier values.
    activity.prepareInfoDialog();
    activity.infoTitle = item.title;
    activity.infoArtist = "";
    activity.infoAlbum = "";
    activity.infoGenre = "";
    activity.infoComment = "";
    activity.infoDescription = item.description;
    activity.refreshTrackInfo();
    // Set before showDialog(2), so the dialog opens with the track info marked as available.
    activity.infoReady = true;
    activity.showDialog(2);
  }

  private final AudioplayerActivity activity;
  private final AudioItem item;
}
