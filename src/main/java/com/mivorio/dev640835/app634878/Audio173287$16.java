/*
 * Receives metadata results for one audio item and passes successful details, together with that
 * item, back to Audio173287.
 */
package com.mivorio.dev640835.app634878;

final class Audio173287$16 implements MetadataTask.ResultListener
{
  final Audio173287 audio;
  final AudioItem item;

  Audio173287$16(Audio173287 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackDetails(StreamMetadata metadata)
  {
    Audio173287.access$3000(this.audio, this.item, metadata);
  }

  @Override
  public final void onTrackError(String message, int code)
  {
    // Only codes -3 and -1 keep the message in errorMessage; every other code is ignored.
    switch (code)
    {
    case -3:
    case -1:
      this.audio.errorMessage = message;
      break;
    default:
      break;
    }
  }
}
