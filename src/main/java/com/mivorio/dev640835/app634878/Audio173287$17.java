/*
 * Handles a track-info result for one item. It removes dialog 3, fills the info fields on
 * Audio173287 from the item and the result, marks the info as shown, then shows dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173287$17 implements TrackInfoListener
{
  final Audio173287 audio;
  final AudioItem item;

  Audio173287$17(Audio173287 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio173287.access$5000(this.audio);
    this.audio.infoTitle = this.item.title;
    // A null result still shows dialog 2, with the title and path taken from the item and the
    // artist, album, year and comment left empty.
    if (trackInfo != null)
    {
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
      this.audio.infoYear = trackInfo.year;
      this.audio.infoComment = "";
      this.audio.infoPath = this.item.path;
      Audio173287.access$4800(this.audio);
      this.audio.trackInfoShown = true;
      Audio173287.access$5200(this.audio);
      this.audio.showDialog(2);
      return;
    }
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    Audio173287.access$4800(this.audio);
    this.audio.trackInfoShown = true;
    Audio173287.access$5200(this.audio);
    this.audio.showDialog(2);
  }
}
