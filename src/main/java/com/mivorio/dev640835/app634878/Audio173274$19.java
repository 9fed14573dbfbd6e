/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173274$19 implements Runnable {

	final Audio173274 owner;
	
	Audio173274$19(Audio173274 audio173274) {
	    owner = audio173274;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		android.widget.Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
