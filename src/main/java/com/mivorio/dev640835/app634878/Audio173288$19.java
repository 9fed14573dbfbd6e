/*
 * Runnable that closes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173288$19 implements Runnable {
	final Audio173288 this$0;
	
	Audio173288$19(Audio173288 audio173288) {
		this$0 = audio173288;
	}
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
