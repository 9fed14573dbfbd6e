/*
 * A Runnable that fills the owner's track info fields for one item from only its title and
 * description, clearing the artist, album, year and Shoutcast fields. It removes dialog 3,
 * refreshes the views, then prepares and shows dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173275ClearTrackInfoRunnable implements Runnable {
	
	final AudioItem item;
	final Audio173275 owner;
	
	Audio173275ClearTrackInfoRunnable(final Audio173275 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
