/*
 * Removes dialog 3 on the owner activity and shows a long toast saying that track info could not
 * be fetched.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173277$19 implements Runnable
{
    final Audio173277 owner;

    Audio173277$19(final Audio173277 activity) { this.owner = activity; }

    @Override
    @SuppressWarnings("deprecation")
    public final void run() { owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    } 
}
