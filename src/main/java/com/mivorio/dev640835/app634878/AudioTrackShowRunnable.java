/*
 * Shows dialog 2 with only the track's title and description after closing dialog 3 and cancelling
 * the track info timer.
 */
package com.mivorio.dev640835.app634878;

final class AudioTrackShowRunnable implements Runnable {
    final Audio173270 outer;
    private final AudioItem item;

    AudioTrackShowRunnable(Audio173270 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.cancelTrackInfoTimer();
        outer.clearTrackInfoShowRunnable();
        outer.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked because no lookup result is used here.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoStrings();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
