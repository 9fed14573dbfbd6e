/*
 * Removes dialog 3 and shows the track-info failure message as a Toast; the duration 1 equals
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173281$19 implements Runnable {
    final Audio173281 activity;
    
    Audio173281$19(Audio173281 audio) {
        activity = audio;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
