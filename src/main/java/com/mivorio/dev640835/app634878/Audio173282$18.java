/*
 * Shows dialog 2 for one item without looked-up details: after dialog 3 is removed and the state
 * cleared, only the item's title and description are filled, artist, album, year and
 * trackInfoShoutcast are blanked, and the views refresh before the dialog opens.
 */
package com.mivorio.dev640835.app634878;

final class Audio173282$18 implements Runnable
{
    final AudioItem item;
    final Audio173282 audio;

    Audio173282$18(Audio173282 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearTrackDialogState();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
