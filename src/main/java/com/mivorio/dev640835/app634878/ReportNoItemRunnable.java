/*
 * Removes dialog 3 on Audio173261 and shows the unable_to_get_track_info text as a toast; a
 * duration of 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class ReportNoItemRunnable implements Runnable {
   final Audio173261 outer;

   ReportNoItemRunnable(Audio173261 activity) {
      this.outer = activity;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
