/*
 * Opens the track-info dialog with no looked-up details. It removes dialog 3, resets the fields,
 * fills only the item's title and description, blanks the rest and shows dialog 2, the same as the
 * null-info case in Audio173279$17.
 */
package com.mivorio.dev640835.app634878;

final class Audio173279$18 implements java.lang.Runnable {
	final Audio173279		app;
	final AudioItem			item;
	Audio173279$18(Audio173279 app, AudioItem item) {
		this.app = app;
		this.item = item;
	}
	@Override
	public final void run() {
        app.removeDialog(3);
        Audio173279.resetTrackInfo(app);
        app.trackInfoTitle = this.item.title;
	    app.trackInfoArtist = "";
	    app.trackInfoAlbum = "";
	    app.trackInfoYear = "";
	    app.trackInfoShoutcast = "";
	    app.trackInfoDescription = this.item.description;
	    Audio173279.refreshTrackInfo(app);
        app.showingTrackInfo = true;
        Audio173279.prepareTrackInfoDialog(app);
        app.showDialog(2);
	}
}
