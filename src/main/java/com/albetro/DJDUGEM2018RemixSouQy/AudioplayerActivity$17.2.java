package com.albetro.DJDUGEM2018RemixSouQy;

final class AudioplayerActivity$17
  implements MetadataCallback
{
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioplayerActivity$17(AudioplayerActivity outerClass, AudioItem paramAudioItem)
  {
    outer = outerClass;
    item = paramAudioItem;
  }
  
  /**
   * Fills the info fields and shows dialog 2. A null TrackInfo gives empty artist, album and year
   * rather than null, and the comment is always empty.
   */
  @Override
  public final void onMetadataLoaded(TrackInfo paramTrackInfo)
  {
    outer.removeDialog(3);
    AudioplayerActivity.access$5300(outer);
    outer.infoTitle = item.title;
    if (paramTrackInfo != null)
    {
      outer.infoArtist = paramTrackInfo.artist;
      outer.infoAlbum = paramTrackInfo.album;
      outer.infoYear = paramTrackInfo.year;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;
    AudioplayerActivity.access$5100(outer);
    outer.infoLoaded = true;
    AudioplayerActivity.access$5500(outer);
    outer.showDialog(2);
  }
}
