/*
 * Passes stream metadata for one AudioItem to Audio173261.showTrackInfo; on an error it may store
 * the message in the activity's lastBadHtml field and changes nothing else.
 */
package com.mivorio.dev640835.app634878;

final class MetadataListener implements MetadataTask.ResultListener {
   final Audio173261 outer;
   final AudioItem item;

   MetadataListener(Audio173261 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onResult(StreamMetadata metadata) {
      this.outer.showTrackInfo(this.item, metadata);
   }

   @Override
   public final void onError(String message, int code) {
      // only these error codes keep the returned text
      switch(code) {
      default:
         return;
      case -1:
      case -3:
         this.outer.lastBadHtml = message;
      }
   }
}
