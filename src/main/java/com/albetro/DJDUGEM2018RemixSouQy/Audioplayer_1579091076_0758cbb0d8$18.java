package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091076_0758cbb0d8$18 implements Runnable {
  Audioplayer_1579091076_0758cbb0d8$18(Audioplayer_1579091076_0758cbb0d8 audioplayerActivity, AudioItem audioItem) {
    activity = audioplayerActivity;
    item = audioItem;
  }

  @Override
  public final void run() {
    activity.removeDialog(3);
    activity.cancelTrackInfoRequest();
    activity.prepareTrackInfoDialog();
    activity.trackTitle = item.title;
    activity.trackArtist = "";
    activity.trackAlbum = "";
    activity.trackGenre = "";
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.updateTrackInfo();
    // Set before showDialog(2), so the dialog opens with the track info marked as available.
    activity.trackInfoAvailable = true;
    activity.showDialog(2);
  }

  private final Audioplayer_1579091076_0758cbb0d8 activity;
  private final AudioItem item;
}
