/*
 * Forwards TrackInfoLoader callbacks for one AudioItem to the activity. A loaded result goes to
 * handleItemLoaded with that item. An error message is kept in trackInfoError only for the
 * not-readable and not-found codes.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579091076_0758cbb0d8_TrackLoadCallback implements TrackInfoLoader.LoadCallback {
  Audioplayer_1579091076_0758cbb0d8_TrackLoadCallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
    activity = audioplayerActivity;
    item = audioItem;
  }

  @Override
  public final void onLoaded(ItemResult result) {
    // Forwards the result together with the item captured when this callback was created.
    activity.handleItemLoaded(item, result);
  }

  @Override
  public final void onError(String message, int code) {
    // Only these two codes record the message. All other codes are ignored.
    switch (code) {
      case TrackInfoLoader.ERROR_NOT_READABLE:
      case TrackInfoLoader.ERROR_NOT_FOUND:
        // A later matching error overwrites the stored message. No code here clears the field.
        activity.trackInfoError = message;
        break;

      default:
        break;
    }
  }

  private final AudioplayerActivity activity;
  private final AudioItem item;
}
