package com.albetro.DJDUGEM2018RemixSouQy;

import android.widget.Toast;

final class AudioplayerActivity$19
  implements Runnable
{
  final AudioplayerActivity outer;

  AudioplayerActivity$19(AudioplayerActivity outerClass)
  {
    outer = outerClass;
  }
  
  /**
   * Closes dialog 3 and shows a toast instead of the info dialog.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
