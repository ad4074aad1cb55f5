/*
 * Callback bound to a single item for one TrackInfoLoader load; onLoaded passes that item together
 * with the loader's result to handleItemLoaded, so the activity knows which track the result is
 * for.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Hands loaded details to the activity. Errors keep their message only for codes ERROR_NOT_READABLE and ERROR_NOT_FOUND;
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
        if (code == TrackInfoLoader.ERROR_NOT_READABLE || code == TrackInfoLoader.ERROR_NOT_FOUND) {
            // A later qualifying error overwrites the earlier message; nothing here clears it.
            this.activity.trackInfoError = message;
        }
    }
}
