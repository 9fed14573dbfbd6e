/*
 * Shows the track dialog with only the captured item's title and description, leaving the artist,
 * album, year and shoutcast fields blank. Here access$5200 runs before the fields are set, while
 * in Audio173284$17 it runs after.
 */
package com.mivorio.dev640835.app634878;

final class Audio173284$18 implements Runnable {

	final Audio173284 outer;
	final AudioItem val$item;  

	Audio173284$18(Audio173284 audio173284, AudioItem audioitem)
	{
		outer = audio173284;
		val$item = audioitem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio173284.access$5000(outer);
		Audio173284.access$5200(outer);
		outer.trackTitle = val$item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = val$item.description;
		Audio173284.access$4800(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
