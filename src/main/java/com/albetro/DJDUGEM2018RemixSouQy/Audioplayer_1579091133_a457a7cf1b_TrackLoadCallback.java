/*
 * Listener handed to TrackInfoLoader for one AudioItem. A successful load goes, together with that
 * item, to the activity's handleItemLoaded. For two error codes, an error stores the failing file
 * name in the activity's trackInfoError.
 */
package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Receives the metadata lookup result for one audio item and passes it to the activity.
 */
final class Audioplayer_1579091133_a457a7cf1b_TrackLoadCallback implements TrackInfoLoader.LoadCallback
{
	final AudioplayerActivity activity;
	final AudioItem audioItem;
	
	Audioplayer_1579091133_a457a7cf1b_TrackLoadCallback(AudioplayerActivity audioplayer, AudioItem audioItem)
	{
		super();
		this.activity = audioplayer;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(ItemResult result)
	{
		// The item captured at construction is passed along with the result.
		this.activity.handleItemLoaded(this.audioItem, result);
	}
	
	@Override
	public final void onError(String fullFilename, int errorType)
	{							
		// Only error types ERROR_NOT_READABLE and ERROR_NOT_FOUND record the file name on the activity;
		// all other codes are ignored.
		if (errorType == TrackInfoLoader.ERROR_NOT_READABLE || errorType == TrackInfoLoader.ERROR_NOT_FOUND)
		{
			this.activity.trackInfoError = fullFilename;
		}
	}
}
