/*
 * Receives the result of a tag lookup for one track and moves the owner screen from dialog 3 to
 * dialog 2. The title and description come from the track, while artist, album and year come from
 * the lookup.
 */
package com.mivorio.dev640835.app634878;

final class Audio173293TrackInfoCallback implements TrackInfoListener {

	final AudioItem track;
	final Audio173293 owner;

	Audio173293TrackInfoCallback(Audio173293 owner_, AudioItem track_)
	{
		track = track_;
		owner = owner_;
	}

	/**
	 * Closes dialog 3, refills the track-info fields and shows dialog 2. A null trackInfo leaves
	 * artist, album and year empty.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = track.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared whatever the lookup returned.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
