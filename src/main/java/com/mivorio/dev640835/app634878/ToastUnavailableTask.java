/*
 * Runnable that removes dialog 3 from its Audio173293 owner, then shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class ToastUnavailableTask implements Runnable {

	final Audio173293 owner;

	ToastUnavailableTask(Audio173293 owner_)
	{
		owner = owner_;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
