/*
 * Runnable bound to an Audio173290 and an AudioItem that swaps dialog 3 for dialog 2, showing
 * track info built from the item.
 */
package com.mivorio.dev640835.app634878;

final class Audio173290$18 implements Runnable
{
	final           Audio173290                     owner;
	final           AudioItem                       item;

	Audio173290$18(Audio173290 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	/**
	 * Fills only the title and description from the item and leaves the rest blank.
	 */
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingInfoItem = null;
		owner.trackInfoTitle = item.title;
		// Artist, album, year and the Shoutcast field are blanked so values from an earlier track
		// are not shown.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
