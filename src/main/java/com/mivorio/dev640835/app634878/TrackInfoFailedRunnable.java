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
	 * This follows the same dialog flow as a null TrackInfo in RemoteTrackInfoCallback, except
	 * that prepareTrackInfoDialog runs before the fields are filled.
	 */
	@Override public final void run() {
		activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.prepareTrackInfoDialog();		
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.populateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);		
	}
}
