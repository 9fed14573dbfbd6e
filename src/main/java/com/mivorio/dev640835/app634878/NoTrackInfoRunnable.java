/*
 * Runnable that closes dialog 3 on the activity and shows a long toast saying track info could not
 * be obtained.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class NoTrackInfoRunnable implements Runnable
{
	final Audio173266 activity;
	
	NoTrackInfoRunnable(Audio173266 parent)
	{
		activity = parent;
	}
	
	@Override public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
