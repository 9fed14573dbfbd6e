/*
 * Handles looked-up track info for one item: it removes dialog 3, clears the old dialog state,
 * fills the fields and then shows dialog 2, after the views are refreshed and the dialog is
 * prepared.
 */
package com.mivorio.dev640835.app634878;

final class Audio173282$17 implements TrackInfoListener
{
    final AudioItem item;
    final Audio173282 audio;

    Audio173282$17(Audio173282 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        audio.removeDialog(3);
        audio.clearTrackDialogState();
        audio.trackInfoTitle = item.title;
        // Artist, album and year come from the info, or become empty strings when it is null,
        // while the title and description always come from the item.
        if (info != null)
        {
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        }
        else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
