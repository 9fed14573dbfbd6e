/*
 * Runnable that closes dialog 3 on the owner and shows a toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173289$19 implements Runnable {
    final Audio173289 owner;
    Audio173289$19(Audio173289 paramAudio173289) {
        owner = paramAudio173289;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
