/*
 * Loader callback for one audio item. A successful load goes, together with that item, to the
 * activity's handleItemLoaded. An error only records its message on the activity.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class TrackItemLoadCallback implements TrackInfoLoader.LoadCallback {

    final AudioplayerActivity activity;
    final AudioItem item;

    TrackItemLoadCallback(AudioplayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ItemResult result) {
        activity.handleItemLoaded(item, result);
    }

    @Override
    public final void onError(String error, int event) {
        // Only these error codes are kept for the track info
        switch (event) {
            // Both cases fall through to one assignment. Any other event code leaves
            // trackInfoError unchanged.
            case TrackInfoLoader.ERROR_NOT_READABLE:
            case TrackInfoLoader.ERROR_NOT_FOUND:
                activity.trackInfoError = error;
        }
    }
}
