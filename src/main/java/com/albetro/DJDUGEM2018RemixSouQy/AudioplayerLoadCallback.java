/*
 * Connects TrackInfoLoader to AudioplayerActivity: onLoaded hands the result to handleItemLoaded,
 * which chooses the answer off the main thread.
 */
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
        // A new instance for each lookup keeps every answer tied to the track that was pressed.
        this.activity.handleItemLoaded(this.item, itemResult);
    }

    @Override
    public final void onError(String message, int code) {
        // Only the messages of codes ERROR_NOT_READABLE and ERROR_NOT_FOUND are kept
        if (code == TrackInfoLoader.ERROR_NOT_READABLE || code == TrackInfoLoader.ERROR_NOT_FOUND) {
            this.activity.trackInfoError = message;
        }
    }
}
