/*
 * Shows track info for one AudioItem on Audio173262 from only its title and description, with
 * artist, album, year and shoutcast text set to empty strings, using the same steps in the same
 * order as the tag listener: remove dialog 3, reset, update the views, show the panel, open dialog
 * 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173262$18 implements Runnable {
   final Audio173262 outer;
   final AudioItem item;

   Audio173262$18(Audio173262 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio173262.resetTrackInfo(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      Audio173262.updateTrackInfoViews(this.outer);
      this.outer.showingTrackInfo = true;
      Audio173262.showTrackInfoPanel(this.outer);
      this.outer.showDialog(2);
   }
}
