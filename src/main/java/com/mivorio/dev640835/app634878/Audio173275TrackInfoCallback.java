/*
 * A TrackInfoListener for one item that removes dialog 3, fills the owner's track info fields,
 * refreshes the views and shows dialog 2. The title and description always come from the item, and
 * the Shoutcast field is always cleared.
 */
package com.mivorio.dev640835.app634878;

final class Audio173275TrackInfoCallback implements TrackInfoListener {

    final AudioItem item;
    final Audio173275 owner;
		 
	Audio173275TrackInfoCallback(final Audio173275 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		
		owner.trackInfoTitle = item.title;
		// A null trackInfo still opens the dialog, with artist, album and year set to empty
		// strings rather than left null.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
