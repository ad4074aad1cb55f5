/*
 * Listener handed to TrackInfoLoader for one AudioItem on behalf of the player activity. onLoaded
 * forwards the result and the item to handleItemLoaded, and onError stores the uri in
 * trackInfoError for two codes only.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Passes track info on to the player and records which uri failed for the error codes listed
 * below.
 */
final class Audioplayer_1579091496_63ddde16cb_TrackLoadCallback implements TrackInfoLoader.LoadCallback {
    final AudioplayerActivity player;
    final AudioItem item;

    Audioplayer_1579091496_63ddde16cb_TrackLoadCallback
            (@SuppressWarnings("hiding") AudioplayerActivity player,
             @SuppressWarnings("hiding") AudioItem item) {
        this.player = player;
        this.item = item;
    }


    @Override
    public final void onLoaded (ItemResult result) {
        player.handleItemLoaded(item, result);
    }


    // Only error codes ERROR_NOT_READABLE and ERROR_NOT_FOUND remember the file
    @Override
    public final void onError(String uri, int error) {
        // Both case labels fall through to the same assignment; with no default branch,
        // trackInfoError keeps its previous value for any other code.
        switch (error) {
            case TrackInfoLoader.ERROR_NOT_READABLE:
            case TrackInfoLoader.ERROR_NOT_FOUND:
                // Only the latest such uri is kept; a later matching error overwrites it.
                player.trackInfoError = uri;
        }
    }
}
