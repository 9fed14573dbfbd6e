/*
 * Shows the track-info dialog for one AudioItem with only the item's title and description.
 * Artist, album, year and Shoutcast fields are cleared, and access$5200 runs before the fields are
 * set, not after them as in Audio173274$17.
 */
package com.mivorio.dev640835.app634878;

final class Audio173274$18 implements Runnable {

	final Audio173274 owner;
	
	final AudioItem item;
	
	Audio173274$18(Audio173274 audio173274, AudioItem item) {
	    owner = audio173274;
	    this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio173274.access$5000(owner);
		Audio173274.access$5200(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio173274.access$4800(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
