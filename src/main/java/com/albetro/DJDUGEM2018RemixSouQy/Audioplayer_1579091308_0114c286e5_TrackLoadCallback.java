/*
 * Load listener for one AudioItem, given to TrackInfoLoader. onLoaded forwards the result with
 * that item to handleItemLoaded, and onError may record the message on the activity.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final
class Audioplayer_1579091308_0114c286e5_TrackLoadCallback implements TrackInfoLoader.LoadCallback {
    final AudioplayerActivity activity;
    final AudioItem item;

    Audioplayer_1579091308_0114c286e5_TrackLoadCallback(AudioplayerActivity activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ItemResult result) {
        this.activity.handleItemLoaded(item, result);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes ERROR_NOT_FOUND and ERROR_NOT_READABLE store the message in trackInfoError. Any
        // other code is ignored.
        switch(code) {
            // The two case labels fall through to one shared assignment; each matching error
            // overwrites the previous trackInfoError.
            case TrackInfoLoader.ERROR_NOT_READABLE:
            case TrackInfoLoader.ERROR_NOT_FOUND: {
                this.activity.trackInfoError = message;
            }
        }
    }
}
