package com.mivorio.dev640835.app634878;

final class TrackTagsCallback implements TrackInfoTask.Listener {
	final           Audio173290                     owner;
	final           AudioItem                       item;

	TrackTagsCallback(Audio173290 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	/**
	 * Dialog 3 is removed and the fetch state cleared first. A null trackInfo leaves artist, album
	 * and year empty. The scroll position is reset before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingInfoItem = null;
		owner.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
