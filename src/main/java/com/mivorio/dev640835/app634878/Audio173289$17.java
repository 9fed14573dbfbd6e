/*
 * Track info callback that closes dialog 3 and fills the owner's track fields from the captured
 * item and the TrackInfo. It then sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173289$17 implements TrackInfoListener {
    final Audio173289 owner;
    final AudioItem item;
    Audio173289$17(Audio173289 paramAudio173289, AudioItem paramAudioItem) {
        owner = paramAudio173289;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audio173289.access$5000(owner);
        owner.trackTitle = item.title;
        String artist;
        String album;
        String year;
        // A null TrackInfo gives empty artist, album and year, so values from a previous track are
        // not kept.
        if (trackInfo != null) {
            artist = trackInfo.artist;
            album = trackInfo.album;
            year = trackInfo.year;
            owner.trackArtist = artist;
            owner.trackAlbum = album;
            owner.trackYear = year;
        } else {
            artist = "";
            album = "";
            year = "";
            owner.trackArtist = artist;
            owner.trackAlbum = album;
            owner.trackYear = year;
        }
        // Cleared on every call, whether or not TrackInfo was given.
        String shoutcast = "";
        owner.trackShoutcast = shoutcast;
        owner.trackDescription = item.description;
        Audio173289.access$4800(owner);
        owner.showingTrackInfo = true;
        Audio173289.access$5200(owner);
        owner.showDialog(2);
    }
}
