/*
 * Runs when fetching track info fails: it dismisses dialog 3 and tells the user in a long toast.
 * Its only state is the owning screen.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173292TrackInfoErrorRunnable implements Runnable {
    final com.mivorio.dev640835.app634878.Audio173292 owner;

    Audio173292TrackInfoErrorRunnable(final com.mivorio.dev640835.app634878.Audio173292 owner) {
        this.owner = owner;
    }

    /**
     * Dismisses dialog 3 and reports the failure in a long toast.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
