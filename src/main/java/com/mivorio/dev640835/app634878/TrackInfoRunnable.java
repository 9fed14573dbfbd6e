package com.mivorio.dev640835.app634878;

final class TrackInfoRunnable implements Runnable {
    final com.mivorio.dev640835.app634878.Audio173292 owner;
    final AudioItem item;

    TrackInfoRunnable(final com.mivorio.dev640835.app634878.Audio173292 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description. As in Audio173292TrackInfoCallback,
     * the view is refreshed after the fields are filled.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        com.mivorio.dev640835.app634878.Audio173292.resetTrackInfoState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        com.mivorio.dev640835.app634878.Audio173292.applyTrackInfoState(owner);
        owner.showingTrackInfo = true;
        com.mivorio.dev640835.app634878.Audio173292.refreshTrackInfoView(owner);
        owner.showDialog(2);
    }
}
