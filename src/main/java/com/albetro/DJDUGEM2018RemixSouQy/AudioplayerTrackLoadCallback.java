/*
 * Passes a TrackInfoLoader load result back to the activity together with the AudioItem it was
 * created for. On error it stores the message in activity.trackInfoError, but only for the
 * not-readable and not-found codes.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class AudioplayerTrackLoadCallback implements TrackInfoLoader.LoadCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerTrackLoadCallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.activity = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ItemResult result) {
        // The item passed on is the one captured at construction, not one read from the activity
        // when the callback fires.
        this.activity.handleItemLoaded(this.item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only error codes ERROR_NOT_READABLE and ERROR_NOT_FOUND record the message. Every other
        // code is ignored.
        if (code == TrackInfoLoader.ERROR_NOT_READABLE || code == TrackInfoLoader.ERROR_NOT_FOUND) {
            this.activity.trackInfoError = message;
        }
    }
}
