package com.albetro.DJDUGEM2018RemixSouQy;

final class AudioplayerActivity$18
  implements Runnable
{
  final AudioplayerActivity outer;
  final AudioItem item;

  AudioplayerActivity$18(AudioplayerActivity outerClass, AudioItem paramAudioItem)
  {
    outer = outerClass;
    item = paramAudioItem;
  }
  
  /**
   * No-metadata path: only title and description come from the item, other fields are emptied, and
   * then the same dialog is shown. access$5500 runs before the fields are set here.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    AudioplayerActivity.access$5300(outer);
    AudioplayerActivity.access$5500(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    AudioplayerActivity.access$5100(outer);
    outer.infoLoaded = true;
    outer.showDialog(2);
  }
}
