/*
 * Runnable for a failed track-info lookup: it closes dialog 3, clears the activity's pending task
 * and item, and opens dialog 2 with only the item's title and description, leaving artist, album
 * and year blank.
 */
package com.mivorio.dev640835.app634878;

final class TrackInfoFailedRunnable implements Runnable
{
	final Audio173266 activity;
	final AudioItem item;
	
	TrackInfoFailedRunnable(Audio173266 parent, AudioItem ai)
	{
		activity = parent;
		item = ai;
	}
	
	/**
	 * This follows the same dialog flow as a null TrackInfo in RemoteTrackInfoCallback.
	 */
	@Override public final void run() {
		activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);		
	}
}
