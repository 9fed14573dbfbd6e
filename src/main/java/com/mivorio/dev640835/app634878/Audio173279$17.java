/*
 * When track info arrives, removes dialog 3, refills the app's track-info fields and opens dialog
 * 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173279$17 implements TrackInfoListener {
	final Audio173279		app;
	final AudioItem			item;
	Audio173279$17(Audio173279 app, AudioItem item) {
		this.app = app;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		app.removeDialog(3);
		Audio173279.resetTrackInfo(app);
	 	app.trackInfoTitle = this.item.title;
        if (info != null) {
        	app.trackInfoArtist = info.artist;
        	app.trackInfoAlbum = info.album;
        	app.trackInfoYear = info.year; 
        } else {
        	app.trackInfoArtist = "";
        	app.trackInfoAlbum = "";
        	app.trackInfoYear = "";
        }
        app.trackInfoShoutcast = "";
        app.trackInfoDescription = this.item.description;
		Audio173279.refreshTrackInfo(app);
        // showingTrackInfo is set before the dialog is prepared and shown.
        app.showingTrackInfo = true;
	    Audio173279.prepareTrackInfoDialog(app);
        app.showDialog(2);
	}
}
