/*
 * Receives a stream metadata fetch for one item: the result is handed with the item to Audio173283
 * through access$3000, and for error events -3 and -1 the message is kept in lastBadHtml.
 */
package com.mivorio.dev640835.app634878;

final class Audio173283$16
  implements StreamMetadataFetcher.ResultListener
{
  final Audio173283 this$0;
  final AudioItem item;
  
  Audio173283$16(Audio173283 paramAudio173283, AudioItem paramAudioItem)
  {
    this$0 = paramAudio173283;
    item = paramAudioItem;
  }
  
  @Override
  public final void onResult(StreamMetadata streamMetadata)
  {
    Audio173283.access$3000(this$0, item, streamMetadata);
  }
  
  @Override
  public final void onError(String message, int event)
  {
    // Every other event code is ignored.
    switch (event)
    {
    case -3: 
    case -1: 
      this$0.lastBadHtml = message;
    }
  }
}
