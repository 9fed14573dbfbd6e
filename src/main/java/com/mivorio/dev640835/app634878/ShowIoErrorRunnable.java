/*
 * Closes dialog 3, drops the activity's pending track-info task and item, and opens dialog 2
 * showing only the item's title and description, with artist, album, year and shoutcast blanked
 * and the scroll reset to the top.
 */
package com.mivorio.dev640835.app634878;

/**
 * Shows the track info panel for one item using only its title and description.
 */
final class ShowIoErrorRunnable implements Runnable {
   final Audio173261 outer;
   final AudioItem item;

   ShowIoErrorRunnable(Audio173261 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.pendingTrackItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
