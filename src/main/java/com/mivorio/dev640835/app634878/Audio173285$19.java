/*
 * Removes dialog 3 and shows a toast with the unable_to_get_track_info string in place of track
 * details.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173285$19
	implements Runnable
{
	final Audio173285 outer;

	Audio173285$19(Audio173285 impl)
	{
		outer = impl;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
