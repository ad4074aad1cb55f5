package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Passes each item result to the activity together with the item captured when this callback was
 * created.
 */
final class AudioplayerLoadCallback
implements TrackInfoLoader.LoadCallback {
    final AudioItem item;
    final Audioplayer_1579092470_640a5ff538 this$0;

    AudioplayerLoadCallback(Audioplayer_1579092470_640a5ff538 activity, AudioItem audioItem) {
        this.this$0 = activity;
        this.item = audioItem;
    }

    @Override
    public final void onItemLoaded(ItemResult itemResult) {
        Audioplayer_1579092470_640a5ff538.handleItemResult(this.this$0, this.item, itemResult);
    }

    @Override
    public final void onLoadError(String message, int code) {
        // Only the messages of codes -3 and -1 are kept
        if (code == -3 || code == -1) {
            this.this$0.lastErrorMessage = message;
        }
    }
}
