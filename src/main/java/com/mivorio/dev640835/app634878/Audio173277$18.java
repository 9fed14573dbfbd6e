/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and extra left empty. It follows the same steps as the TrackInfo listener, removing dialog
 * 3 before showing dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173277$18 implements Runnable
{
    final Audio173277 owner; final AudioItem item;

    Audio173277$18(final Audio173277 activity, final AudioItem item) { this.owner = activity; this.item = item; }

    @Override
    @SuppressWarnings("deprecation")
    public final void run()
    {
        owner.removeDialog(3);
        Audio173277.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title; owner.trackInfoArtist = ""; owner.trackInfoAlbum = ""; owner.trackInfoYear = ""; owner.trackInfoExtra = ""; owner.trackInfoDescription= item.description; Audio173277.prepareTrackInfo(owner);
        owner.showingTrackInfo = true;
        Audio173277.refreshTrackInfoViews(owner);
        owner.showDialog(2);
    } 
}
