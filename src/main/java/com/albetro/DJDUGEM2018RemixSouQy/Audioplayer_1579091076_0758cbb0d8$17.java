package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091076_0758cbb0d8$17 implements TrackInfoCallback {
  Audioplayer_1579091076_0758cbb0d8$17(Audioplayer_1579091076_0758cbb0d8 audioplayerActivity, AudioItem audioItem) {
    activity = audioplayerActivity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Removes dialog 3 before dialog 2 is filled in and shown.
    activity.removeDialog(3);
    activity.cancelTrackInfoRequest();
    activity.trackTitle = item.title;
    // Without track info, the metadata fields are set to empty strings, never null.
    if (trackInfo != null) {
      activity.trackArtist = trackInfo.artist;
      activity.trackAlbum = trackInfo.album;
      activity.trackGenre = trackInfo.genre;
    }
    else {
      activity.trackArtist = "";
      activity.trackAlbum = "";
      activity.trackGenre = "";
    }
    activity.trackComment = "";
    activity.trackDescription = item.description;
    activity.updateTrackInfo();
    // The flag and the fields are set before prepareTrackInfoDialog, so the dialog is built from
    // the new values.
    activity.trackInfoAvailable = true;
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }

  private final Audioplayer_1579091076_0758cbb0d8 activity;
  private final AudioItem item;
}
