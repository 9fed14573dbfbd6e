/*
 * Passes a track info lookup result for one AudioItem to Audio173262.showTrackInfo; on an error it
 * may store the message in the activity's lastErrorHtml field and changes nothing else.
 */
package com.mivorio.dev640835.app634878;

final class Audio173262$16 implements TrackInfoLookup.ResultListener {
   final Audio173262 outer;
   final AudioItem item;

   Audio173262$16(Audio173262 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void result(TrackInfo info) {
      this.outer.showTrackInfo(this.item, info);
   }

   @Override
   public final void error(String message, int code) {
      // only these error codes keep the returned text
      switch(code) {
      default:
         return;
      case -1:
      case -3:
         this.outer.lastErrorHtml = message;
      }
   }
}
