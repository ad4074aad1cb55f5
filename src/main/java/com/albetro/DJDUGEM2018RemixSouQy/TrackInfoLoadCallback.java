package com.albetro.DJDUGEM2018RemixSouQy;

/*
 * Passes the track info loaded for an AudioItem on to the player
 * and keeps the error message of some failures
 */
final class TrackInfoLoadCallback implements TrackInfoLoader.LoadCallback {

    final AudioItem item;
    final AudioplayerActivity owner;

    TrackInfoLoadCallback(AudioplayerActivity owner,  AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(ItemResult result) {
        owner.handleItemLoaded(item, result);
    }

    @Override
    public final void onError(String error, int errorCode) {
        // Only error codes ERROR_NOT_READABLE and ERROR_NOT_FOUND keep their message on the owner;
        // any other error is ignored here.
        if (errorCode == TrackInfoLoader.ERROR_NOT_READABLE ||
                errorCode == TrackInfoLoader.ERROR_NOT_FOUND) {
            owner.trackInfoError = error;
        }
    }
}
