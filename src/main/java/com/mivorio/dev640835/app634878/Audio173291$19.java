/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info text as a toast; the
 * duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173291$19
  implements Runnable
{
  final Audio173291 owner;

  Audio173291$19(Audio173291 activity)
  {
    this.owner = activity;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
