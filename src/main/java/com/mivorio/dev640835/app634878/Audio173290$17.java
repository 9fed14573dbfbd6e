package com.mivorio.dev640835.app634878;

final class Audio173290$17 implements TrackInfoListener {
	final           Audio173290                     owner;
	final           AudioItem                       item;

	Audio173290$17(Audio173290 audio, AudioItem audioItem)
	{
		owner = audio;
		item = audioItem;
	}

	/**
	 * Dialog 3 and the track-info streams are closed first. A null trackInfo leaves artist, album
	 * and year empty. The fields are copied to the item before dialog 2 is shown.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.closeTrackInfoHttpStreams();
		owner.trackInfoTitle = item.c;
		if (trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.c;
			owner.trackInfoAlbum = trackInfo.d;
			owner.trackInfoYear = trackInfo.e;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.d;
		owner.copyTrackInfoToAudioItem();
		owner.showingTrackInfo = true;
		owner.showTrackInfoNotification();
		owner.showDialog(2);
	}
}
