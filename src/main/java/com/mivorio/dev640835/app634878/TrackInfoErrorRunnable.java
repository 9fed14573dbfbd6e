/*
 * Closes dialog 3 and tells the user in a long toast that track info could not be obtained.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio173270 outer;

    TrackInfoErrorRunnable(Audio173270 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
