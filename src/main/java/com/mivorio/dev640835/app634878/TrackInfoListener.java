/*
 * Applies a finished track info lookup for one AudioItem to Audio173261. It removes dialog 3,
 * clears the task and pending item references, fills the track info fields from the item and the
 * tags, resets the scroll position, sets showingTrackInfo and opens dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class TrackInfoListener implements TrackInfoTask.Listener {
   final Audio173261 outer;
   final AudioItem item;

   TrackInfoListener(Audio173261 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo tags) {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.pendingTrackItem = null;
      this.outer.trackInfoTitle = this.item.title;
      if(tags != null) {
         this.outer.trackInfoArtist = tags.artist;
         this.outer.trackInfoAlbum = tags.album;
         this.outer.trackInfoYear = tags.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      // The scroll position goes back to 0 for each new result.
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
