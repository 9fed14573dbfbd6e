/*
 * Fills the owner's track-info fields from the track itself, with no tag lookup, leaving artist,
 * album and year empty.
 */
package com.mivorio.dev640835.app634878;

final class Audio173293ShowTrackInfoTask implements Runnable{

	final AudioItem track;
	final Audio173293 owner;

	Audio173293ShowTrackInfoTask(Audio173293 owner_, AudioItem track_)
	{
		track = track_;
		owner = owner_;
	}

	/**
	 * Same dialog swap as Audio173293TrackInfoCallback, but with only title and description.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		// The fields are written before bindTrackInfoViews, and showingTrackInfo is set before
		// prepareTrackInfoDialog, the same order the tag callback keeps.
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
};
