/*
 * Removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173279$19 implements java.lang.Runnable {
	final Audio173279		app;
	Audio173279$19(Audio173279 app) {
		this.app = app;
	}
	@Override
	public final void run() {
	    app.removeDialog(3);
	    Toast.makeText(app, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
