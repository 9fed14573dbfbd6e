/*
 * Listener given to a MetadataTask for one AudioItem; a result goes to the owner's showStreamInfo,
 * and some errors keep their response text on the owner.
 */
package com.mivorio.dev640835.app634878;

final class StreamInfoCallback implements MetadataTask.ResultListener {
    final           Audio173290                     owner;
    final           AudioItem                       item;

    StreamInfoCallback(Audio173290 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onResult(StreamMetadata metadata)
    {
        owner.showStreamInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int code)
    {
      // Keep the response text for these error codes
      switch (code){
      case -3:
      case -1:
        owner.lastBadHtml = html;
        break;
      // Any other code is dropped without touching the owner.
      default:
        break;
      }
    }
}
