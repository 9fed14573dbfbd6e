/*
 * Takes a track-info result for one AudioItem and copies it into the owning Audio173288's
 * trackInfo fields. It then closes dialog 3 and shows dialog 2 with the refreshed values.
 */
package com.mivorio.dev640835.app634878;

final class Audio173288$17 implements TrackInfoListener {
	final AudioItem val$item;
	final Audio173288 this$0;
	
	Audio173288$17(Audio173288 audio173288, AudioItem audioItem) {
		this$0 = audio173288;
		val$item = audioItem;
	}
	
	@Override
	public final void onTrackInfoReceived(TrackInfo result) {
		this$0.removeDialog(3);
		this$0.finishTrackInfoRequest();
        this$0.trackInfoTitle = val$item.title;
        if (result != null) {
        	this$0.trackInfoArtist = result.artist;
        	this$0.trackInfoAlbum = result.album;
        	this$0.trackInfoYear = result.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfo();
        this$0.showingTrackInfo = true;
        this$0.refreshTrackInfoDialog();
        this$0.showDialog(2);
	}
}
