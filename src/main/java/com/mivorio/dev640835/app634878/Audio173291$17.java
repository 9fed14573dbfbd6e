/*
 * Track-info callback that removes dialog 3 and fills the activity's info fields from the
 * TrackInfo plus the item's title and description. It then marks the track info as shown and opens
 * dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173291$17
  implements TrackInfoListener
{
  final Audio173291 owner;
  final AudioItem item;

  Audio173291$17(Audio173291 activity, AudioItem audioItem)
  {
    this.owner = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audio173291.access$5000(this.owner);
    this.owner.infoItemTitle = this.item.title;
    // A null TrackInfo leaves title, artist and album as empty strings rather than null; the
    // comment is always cleared.
    if (trackInfo != null)
    {
      this.owner.infoTitle = trackInfo.title;
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
    }
    else
    {
      this.owner.infoTitle = "";
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
    }
    this.owner.infoComment = "";
    this.owner.infoItemDescription = this.item.description;
    Audio173291.access$4800(this.owner);
    this.owner.trackInfoShown = true;
    Audio173291.access$5200(this.owner);
    this.owner.showDialog(2);
  }
}
