/*
 * Pairs one TrackInfoLoader load with its item: onLoaded hands the item and result together to
 * handleItemLoaded, while onError only updates trackInfoError and touches no dialog.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_Activity_TrackLoadCallback implements TrackInfoLoader.LoadCallback {
	final AudioplayerActivity outer;
	final AudioItem audioItem;

	Audioplayer_Activity_TrackLoadCallback(AudioplayerActivity outer, AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(ItemResult itemResult) {
		outer.handleItemLoaded(audioItem, itemResult);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only error codes ERROR_NOT_READABLE and ERROR_NOT_FOUND record the message. Any other code
		// leaves trackInfoError unchanged.
		if (errorCode == TrackInfoLoader.ERROR_NOT_READABLE ||
			errorCode == TrackInfoLoader.ERROR_NOT_FOUND) {
			outer.trackInfoError = message;
		}
	}

}
