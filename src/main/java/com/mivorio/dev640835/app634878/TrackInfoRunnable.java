package com.mivorio.dev640835.app634878;

final class TrackInfoRunnable implements Runnable {
    final com.mivorio.dev640835.app634878.Audio173292 owner;
    final AudioItem item;

    TrackInfoRunnable(final com.mivorio.dev640835.app634878.Audio173292 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. Unlike TrackInfoCallback, this
     * refreshes the view before the fields are filled.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        com.mivorio.dev640835.app634878.Audio173292.resetTrackInfoState(owner);
        com.mivorio.dev640835.app634878.Audio173292.refreshTrackInfoView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        com.mivorio.dev640835.app634878.Audio173292.applyTrackInfoState(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
