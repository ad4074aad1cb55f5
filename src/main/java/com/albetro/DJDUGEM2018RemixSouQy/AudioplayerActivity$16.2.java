package com.albetro.DJDUGEM2018RemixSouQy;

/**
 * Track info callback bound to one item, forwarding the result to the activity for that item.
 */
final class AudioplayerActivity$16
  implements TrackInfoLoader.Callback
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  AudioplayerActivity$16(AudioplayerActivity outerClass, AudioItem paramAudioItem)
  {
    outer = outerClass;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo2 paramTrackInfo2)
  {
    AudioplayerActivity.access$3300(outer, item, paramTrackInfo2);
  }
  
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 keep their message; other codes are dropped.
    if ((paramInt == -3) || (paramInt == -1)) {
      outer.lastErrorMessage = paramString;
    }
  }
}
