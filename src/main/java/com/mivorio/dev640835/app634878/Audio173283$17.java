/*
 * Shows fetched track info for one item on Audio173283: it removes dialog 3, calls access$5000,
 * fills the trackInfo fields from the item and the TrackInfo, calls access$4800, sets
 * showingTrackInfo, calls access$5200 and shows dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173283$17
  implements TrackInfoListener
{
  final Audio173283 this$0;
  final AudioItem item;
  
  Audio173283$17(Audio173283 paramAudio173283, AudioItem paramAudioItem)
  {
    this$0 = paramAudio173283;
    item = paramAudioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this$0.removeDialog(3);
    
    Audio173283.access$5000(this$0);
    this$0.trackInfoTitle = item.title;
    // A null TrackInfo clears artist, album and year to empty strings, so values from an earlier
    // item are not shown.
    if (trackInfo != null)
    {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    
    Audio173283.access$4800(this$0);
    this$0.showingTrackInfo = true;
    
    Audio173283.access$5200(this$0);
    this$0.showDialog(2);
  }
}
