/*
 * Removes dialog 3 from the outer Audio173284 and shows the unable_to_get_track_info string as a
 * toast.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173284$19 implements Runnable {

	final Audio173284 outer;

	Audio173284$19(Audio173284 audio173284)
	{
		outer = audio173284;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}
}
