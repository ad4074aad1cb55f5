package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Hands loaded details to the outer class. Errors keep their message only for codes -3 and -1;
 * every other code is dropped without a trace.
 */
final class Audioplayer_1579092397_3113944739_TrackLoadCallback implements TrackInfoLoader.LoadCallback {
    final AudioplayerActivity activity;
    final AudioItem item;
    Audioplayer_1579092397_3113944739_TrackLoadCallback(AudioplayerActivity outer, AudioItem item) {
        super();
        this.activity = outer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(ItemResult details) {
        this.activity.handleItemLoaded(this.item, details);
    }
    
    @Override
    public final void onError(String message, int code) {
        if (code == -3 || code == -1) {
            this.activity.trackInfoError = message;
        }
    }
}
