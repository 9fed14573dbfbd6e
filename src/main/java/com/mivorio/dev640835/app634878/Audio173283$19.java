/*
 * Removes dialog 3 and shows a toast that track info could not be fetched; duration 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173283$19
  implements Runnable
{
  final Audio173283 this$0;
  
  Audio173283$19(Audio173283 paramAudio173283)
  {
    this$0 = paramAudio173283;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
