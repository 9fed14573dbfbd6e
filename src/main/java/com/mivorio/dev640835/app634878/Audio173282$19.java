/*
 * Removes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class Audio173282$19 implements Runnable
{
    final Audio173282 audio;

    Audio173282$19(Audio173282 audio)
    {
        this.audio = audio;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
