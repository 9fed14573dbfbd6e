/*
 * Shows track info for an item without looked-up data: title and description come from the item
 * and the other trackInfo fields are emptied. Unlike Audio173283$17, it calls access$5200 before
 * filling the fields and shows dialog 2 only after setting showingTrackInfo.
 */
package com.mivorio.dev640835.app634878;

final class Audio173283$18
  implements Runnable
{
  final Audio173283 this$0;
  final AudioItem item;
  
  Audio173283$18(Audio173283 paramAudio173283, AudioItem paramAudioItem)
  {
    this$0 = paramAudio173283;
    item = paramAudioItem;
  }
  
  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    
    Audio173283.access$5000(this$0);
    
    Audio173283.access$5200(this$0);
    
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    
    Audio173283.access$4800(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
