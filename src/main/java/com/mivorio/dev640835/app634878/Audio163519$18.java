/*
 * Runnable that removes dialog 3, fills the owner's track info with only the item's title and
 * description (other fields empty), marks it showing and opens dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio163519$18
implements Runnable
{
    final Audio163519 owner;
    final AudioItem item;

    Audio163519$18(Audio163519  audio163519, AudioItem audioItem) {
        owner = audio163519;
        item = audioItem;
    }

    @Override 
    public final void run()
    {
	owner.removeDialog(3);
	Audio163519.access$5000(owner);
	Audio163519.access$5200(owner);
	owner.trackInfoTitle = item.title;
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	owner.trackInfoShoutcast = "";
	owner.trackInfoDescription = item.description;
	Audio163519.access$4800(owner);
	owner.showingTrackInfo = true;
	owner.showDialog(2);
    }


}
