/*
 * Runnable that fills the same info fields as the track-info callback but with no TrackInfo,
 * blanking title, artist, album and comment and keeping the item's title and description before it
 * opens dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173291$18
  implements Runnable
{
  final Audio173291 owner;
  final AudioItem item;

  Audio173291$18(Audio173291 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audio173291.access$5000(this.owner);
    // Unlike the callback, it calls this helper before the fields are set rather than after.
    Audio173291.access$5200(this.owner);
    this.owner.infoItemTitle = this.item.title;
    this.owner.infoTitle = "";
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoComment = "";
    this.owner.infoItemDescription = this.item.description;
    Audio173291.access$4800(this.owner);
    this.owner.trackInfoShown = true;
    this.owner.showDialog(2);
  }
}
