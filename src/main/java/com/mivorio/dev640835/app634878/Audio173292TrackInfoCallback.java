/*
 * Fills the owner's track-info fields from the AudioItem and the TrackInfo passed to onTrackInfo,
 * then shows dialog 2 after removing dialog 3. A null TrackInfo leaves artist, album and year as
 * empty strings, so the dialog still shows the item's title and description.
 */
package com.mivorio.dev640835.app634878;

final class Audio173292TrackInfoCallback implements TrackInfoListener {
    final com.mivorio.dev640835.app634878.Audio173292 owner;
    final AudioItem item;

    Audio173292TrackInfoCallback(final com.mivorio.dev640835.app634878.Audio173292 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        com.mivorio.dev640835.app634878.Audio173292.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        com.mivorio.dev640835.app634878.Audio173292.applyTrackInfoState(owner);
        // Set before refreshTrackInfoView runs, so the refresh sees the flag already set.
        owner.showingTrackInfo = true;
        com.mivorio.dev640835.app634878.Audio173292.refreshTrackInfoView(owner);
        owner.showDialog(2);
    }
}
