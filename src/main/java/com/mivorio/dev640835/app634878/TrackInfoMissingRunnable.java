/*
 * Removes dialog 3 of the owner screen, then shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class TrackInfoMissingRunnable implements Runnable
{
	final           Audio173290                     owner;

	TrackInfoMissingRunnable(Audio173290 audio)
	{
		owner = audio;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// The 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
