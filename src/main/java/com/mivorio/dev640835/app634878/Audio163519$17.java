/*
 * Track-info callback that closes dialog 3, fills the owner's track-info fields from the item and
 * result, marks track info as showing and opens dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio163519$17
implements TrackInfoListener
{
    final Audio163519 owner;
    final AudioItem item;

    Audio163519$17(Audio163519 audio163519, AudioItem audioItem) {
        owner = audio163519;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
	owner.removeDialog(3);
	Audio163519.access$5000(owner);
	owner.trackInfoTitle = item.title;
	if (trackInfo != null)
	{
	    owner.trackInfoArtist = trackInfo.artist;
	    owner.trackInfoAlbum = trackInfo.album;
	    owner.trackInfoYear = trackInfo.year;
	}
	else
	{
	    // A null result still opens the dialog, with artist, album and year set empty rather than
	    // null.
	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";
	}
	// The Shoutcast field is always empty on this path.
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	Audio163519.access$4800(owner);
	owner.showingTrackInfo = true;
	Audio163519.access$5200(owner);
	owner.showDialog(2);
    }


}
