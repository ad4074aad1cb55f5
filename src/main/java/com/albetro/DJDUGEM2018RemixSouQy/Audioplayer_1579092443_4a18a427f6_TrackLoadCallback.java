/*
 * Ties one TrackInfoLoader load to its item: a result goes to handleItemLoaded with that item, and
 * only ERROR_NOT_READABLE or ERROR_NOT_FOUND store their message; other codes fall through the
 * switch untouched.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

final class Audioplayer_1579092443_4a18a427f6_TrackLoadCallback implements TrackInfoLoader.LoadCallback {

	final AudioplayerActivity outer;

	final AudioItem item;

	Audioplayer_1579092443_4a18a427f6_TrackLoadCallback(AudioplayerActivity outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(ItemResult urlResult) {
		outer.handleItemLoaded(item, urlResult);
	}

	@Override
	public final void onError(String errorMessage, int event) {
		switch (event) {
			case TrackInfoLoader.ERROR_NOT_READABLE:
			case TrackInfoLoader.ERROR_NOT_FOUND:
				outer.trackInfoError = errorMessage;
				break;
		}
	}
}
