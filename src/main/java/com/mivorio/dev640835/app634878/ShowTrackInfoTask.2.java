package com.mivorio.dev640835.app634878;

final class ShowTrackInfoTask implements Runnable{

	final AudioItem track;
	final Audio173293 owner;

	ShowTrackInfoTask(Audio173293 owner_, AudioItem track_)
	{
		track = track_;
		owner = owner_;
	}

	/**
	 * Same dialog swap as TrackInfoCallback, but with only title and description, and the dialog
	 * is prepared before the fields are set.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfoState();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
};
