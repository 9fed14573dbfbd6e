/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173287$19 implements Runnable
{
  final Audio173287 audio;

  Audio173287$19(Audio173287 audio)
  {
    this.audio = audio;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
