package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Passes each item result to the activity together with the item captured when this callback was
 * created.
 */
final class AudioplayerLoadCallback
implements TrackInfoLoader.LoadCallback {
    final AudioItem item;
    final AudioplayerActivity activity;

    AudioplayerLoadCallback(AudioplayerActivity activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ItemResult itemResult) {
        this.activity.handleItemLoaded(this.item, itemResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the messages of codes -3 and -1 are kept
        if (code == -3 || code == -1) {
            this.activity.trackInfoError = message;
        }
    }
}
