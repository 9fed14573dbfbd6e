/*
 * Listener tied to one activity and audio item that passes each metadata result to the activity
 * along with that item, and stores the status message only for codes -3 and -1.
 */
package com.mivorio.dev640835.app634878;

final class Audio173291$16
  implements MetadataTask.ResultListener
{
  final Audio173291 owner;
  final AudioItem item;

  Audio173291$16(Audio173291 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onMetadata(StreamMetadata metadata)
  {
    Audio173291.access$3000(this.owner, this.item, metadata);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    switch (code)
    {
    case -3:
    case -1:
      this.owner.metadataMessage = message;
      break;
    default:
      break;
    }
  }
}
