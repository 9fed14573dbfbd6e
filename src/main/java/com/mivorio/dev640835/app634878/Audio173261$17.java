package com.mivorio.dev640835.app634878;

/**
 * Fills the track info fields for one item from its tags, then shows the panel and dialog 2.
 */
final class Audio173261$17 implements TrackTagsListener {
   final Audio173261 outer;
   final AudioItem item;

   Audio173261$17(Audio173261 activity, AudioItem item) {
      this.outer = activity;
      this.item = item;
   }

   @Override
   public final void result(TrackTags tags) {
      this.outer.removeDialog(3);
      Audio173261.resetTrackInfo(this.outer);
      this.outer.trackInfoTitle = this.item.title;
      // Null tags still show the panel, with artist, album and year set to empty strings.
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
      Audio173261.updateTrackInfoViews(this.outer);
      this.outer.showingTrackInfo = true;
      Audio173261.showTrackInfoPanel(this.outer);
      this.outer.showDialog(2);
   }
}
