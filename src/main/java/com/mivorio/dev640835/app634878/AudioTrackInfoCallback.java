/*
 * Fills the activity's track info fields from a lookup result and the track's own title and
 * description, then closes dialog 3, cancels the track info timer and shows dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class AudioTrackInfoCallback implements TrackInfoListener {
	final Audio173270 outer;

	private final AudioItem item;

	AudioTrackInfoCallback(Audio173270 station, AudioItem audioTrackInfo) {
		this.outer = station;
		this.item = audioTrackInfo;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.cancelTrackInfoTimer();
		outer.trackInfoTitle = item.title;
		// A null result still sets artist, album and year, to empty strings, so no earlier track's
		// values remain.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoStrings();
		outer.showingTrackInfo = true;
		outer.clearTrackInfoShowRunnable();
		outer.showDialog(2);
	}
}
