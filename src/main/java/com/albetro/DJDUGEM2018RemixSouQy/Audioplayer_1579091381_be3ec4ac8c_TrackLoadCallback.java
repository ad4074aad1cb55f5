/*
 * Listener for TrackInfoLoader, bound to one owner activity and one AudioItem. A successful result
 * goes to the owner's handleItemLoaded together with the item, while onError may keep the error
 * text in trackInfoError.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * A callback for AudioplayerActivity.
 */
final class Audioplayer_1579091381_be3ec4ac8c_TrackLoadCallback implements TrackInfoLoader.LoadCallback {
    /**
     * Holds the owner and the item this request was made for.
     */
    final AudioplayerActivity owner;
    final AudioItem item;

    Audioplayer_1579091381_be3ec4ac8c_TrackLoadCallback(AudioplayerActivity owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ItemResult result) {
        owner.handleItemLoaded(item, result);
    }

    @Override
    public final void onError(String error, int code) {
        // Only codes ERROR_NOT_READABLE and ERROR_NOT_FOUND store the error text on the owner; all
        // other codes are ignored.
        if (code == TrackInfoLoader.ERROR_NOT_READABLE || code == TrackInfoLoader.ERROR_NOT_FOUND) {
            // A later matching error replaces any text stored earlier.
            owner.trackInfoError = error;
        }
    }
}
