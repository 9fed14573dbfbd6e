/*
 * When a TrackInfo arrives for one AudioItem, removes dialog 3, resets the owner's track-info
 * fields and fills them in. The title and description come from the item, and artist, album and
 * year come from tinfo. It then runs prepareTrackInfo, sets showingTrackInfo and refreshes the
 * views before showing dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173277$17 implements TrackInfoListener
{
    final Audio173277 owner; final AudioItem item;

    Audio173277$17(final Audio173277 activity, final AudioItem item) { this.owner = activity; this.item = item; }

    @Override
    @SuppressWarnings("deprecation")
    public final void onTrackInfo(final TrackInfo tinfo)
    {
        owner.removeDialog(3);
        Audio173277.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;

        // A null tinfo still shows the dialog, with artist, album and year left blank.
        if (null != tinfo)
        {
            owner.trackInfoArtist = tinfo.artist; owner.trackInfoAlbum = tinfo.album; owner.trackInfoYear = tinfo.year;
        }
        else
        {
            owner.trackInfoArtist = ""; owner.trackInfoAlbum = ""; owner.trackInfoYear = "";
        }

        owner.trackInfoExtra = ""; owner.trackInfoDescription = item.description;
        Audio173277.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio173277.refreshTrackInfoViews(owner);
        owner.showDialog(2);
    } 
}
