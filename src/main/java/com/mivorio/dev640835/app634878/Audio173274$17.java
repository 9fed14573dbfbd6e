/*
 * Shows the track-info dialog for one AudioItem once the lookup returns. It removes dialog 3,
 * fills the owner's trackInfo fields from the item's title and description and from trackInfo,
 * with artist, album and year left empty when trackInfo is null, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173274$17 implements TrackInfoListener {

	final Audio173274 owner;
	
	final AudioItem item;
	
	Audio173274$17(Audio173274 audio173274, AudioItem item) {
	    owner = audio173274;
	    this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio173274.access$5000(owner);
		owner.trackInfoTitle = item.title;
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
		Audio173274.access$4800(owner);
		owner.showingTrackInfo = true;
		Audio173274.access$5200(owner);
		owner.showDialog(2);
	}
}
