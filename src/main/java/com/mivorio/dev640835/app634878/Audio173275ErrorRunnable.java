/*
 * A Runnable that removes dialog 3 on the owner and shows the R.string.unable_to_get_track_info
 * message as a long toast.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173275ErrorRunnable implements Runnable {
    final Audio173275 owner;
    
    Audio173275ErrorRunnable(Audio173275 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
