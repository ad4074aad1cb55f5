package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Receives the results of a {@link TrackInfoLoader} request for an audio item.
 */
final class TrackLoadCallback implements TrackInfoLoader.LoadCallback {
	final AudioItem audioItem;
	final AudioplayerActivity audioPlayer;

	TrackLoadCallback(AudioplayerActivity audioPlayer,
	AudioItem audioItem) {
		this.audioPlayer = audioPlayer;
		this.audioItem = audioItem;
	}

	// Pass the loaded result on to the player.
	@Override
	public final void onLoaded(ItemResult itemResult) {
		// The result is forwarded together with the item this callback was created for.
		this.audioPlayer.handleItemLoaded(this.audioItem, itemResult);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only these two codes store the message; every other code is ignored.
		if (errorCode == TrackInfoLoader.ERROR_NOT_READABLE ||
				errorCode == TrackInfoLoader.ERROR_NOT_FOUND)
		{
			audioPlayer.trackInfoError = message;
		}
	}
}
