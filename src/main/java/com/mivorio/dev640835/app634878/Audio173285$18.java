/*
 * Does the same work as the TrackInfoListener callback without any track info. It removes dialog
 * 3, fills the title and description from the item, blanks the other fields, and then prepares and
 * shows dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173285$18
	implements Runnable
{
	final Audio173285 outer;

	final AudioItem item;

	Audio173285$18(Audio173285 impl, AudioItem audioItem)
	{
		outer = impl;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Audio173285.resetDialogState(outer);
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		Audio173285.updateTrackFields(outer);
		outer.showingTrackInfo = true;
		Audio173285.prepareTrackDialog(outer);
		outer.showDialog(2);
	}
}
