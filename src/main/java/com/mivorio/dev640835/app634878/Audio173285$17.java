/*
 * Responds to track info for one AudioItem. It removes dialog 3, resets the dialog state, and
 * fills the outer track fields from the item and the info, leaving artist, album and year blank
 * when the info is null. It then prepares and shows dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173285$17
	implements TrackInfoListener
{
	final Audio173285 outer;

	final AudioItem item;

	Audio173285$17(Audio173285 impl, AudioItem audioItem)
	{
		outer = impl;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		Audio173285.resetDialogState(outer);
		outer.trackTitle = item.title;
		if(info != null)
		{
			outer.trackArtist = info.artist;
			outer.trackAlbum = info.album;
			outer.trackYear = info.year;
		} else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio173285.updateTrackFields(outer);
		outer.showingTrackInfo = true;
		Audio173285.prepareTrackDialog(outer);
		outer.showDialog(2);
	}
}
