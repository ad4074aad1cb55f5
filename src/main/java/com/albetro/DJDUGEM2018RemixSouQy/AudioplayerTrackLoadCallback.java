package com.albetro.DJDUGEM2018RemixSouQy;

final class AudioplayerTrackLoadCallback implements TrackInfoLoader.LoadCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    AudioplayerTrackLoadCallback(AudioplayerActivity audioplayerActivity, AudioItem audioItem) {
        this.activity = audioplayerActivity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ItemResult trackInfo2) {
        this.activity.handleItemLoaded(this.item, trackInfo2);
    }

    @Override
    public final void onError(String str, int i) {
        // Only error codes ERROR_NOT_READABLE and ERROR_NOT_FOUND record the message. Every other code
        // is ignored.
        if (i == TrackInfoLoader.ERROR_NOT_READABLE || i == TrackInfoLoader.ERROR_NOT_FOUND) {
            this.activity.trackInfoError = str;
        }
    }
}
