/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info is
 * unavailable.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio163519$19
implements Runnable
{
    final Audio163519 owner;

    Audio163519$19(Audio163519 audio163519) {
        owner = audio163519;
    }

    @Override 
    public final void run()
    {
	owner.removeDialog(3);
	Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }


}
