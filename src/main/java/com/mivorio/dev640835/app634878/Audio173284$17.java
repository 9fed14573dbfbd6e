/*
 * When track info arrives, fills the outer Audio173284's track fields from the captured item's
 * title and description and from trackinfo, then sets showingTrackInfo and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173284$17 implements TrackInfoListener {

	final Audio173284 outer;
	final AudioItem val$item;

	Audio173284$17(Audio173284 audio173284, AudioItem audioitem)
	{
		outer = audio173284;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		outer.removeDialog(3);
		Audio173284.access$5000(outer);
		outer.trackTitle = val$item.title;
		// A null trackinfo still shows the dialog, with the artist, album and year fields blank.
		if(trackinfo != null)
		{
			outer.trackArtist = trackinfo.artist;
			outer.trackAlbum = trackinfo.album;
			outer.trackYear = trackinfo.year;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = val$item.description;
		Audio173284.access$4800(outer);
		outer.showingTrackInfo = true;
		Audio173284.access$5200(outer);
		outer.showDialog(2);
	}
}
