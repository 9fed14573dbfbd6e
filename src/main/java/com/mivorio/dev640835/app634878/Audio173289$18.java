/*
 * Runnable that closes dialog 3 and shows dialog 2 with only the item's title and description,
 * clearing artist, album, year and shoutcast to empty strings.
 */
package com.mivorio.dev640835.app634878;

final class Audio173289$18 implements Runnable {
    final Audio173289 owner;
    final AudioItem item;
    Audio173289$18(Audio173289 paramAudio173289, AudioItem paramAudioItem) {
        owner = paramAudio173289;
        item = paramAudioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio173289.access$5000(owner);
        // Here access$5200 runs before the fields and showingTrackInfo are set, whereas the
        // TrackInfo callback calls it after them.
        Audio173289.access$5200(owner);
        owner.trackTitle = item.title;
        String artist = "";
        owner.trackArtist = artist;
        String album = "";
        owner.trackAlbum = album;
        String year = "";
        owner.trackYear = year;
        String shoutcast = "";
        owner.trackShoutcast = shoutcast;
        owner.trackDescription = item.description;
        Audio173289.access$4800(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
