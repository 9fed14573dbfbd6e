/*
 * Runnable that shows dialog 2 for one item with only its title and path, leaving the artist,
 * album, year and comment empty. Unlike the track-info listener, it calls access$5200 before
 * setting the fields.
 */
package com.mivorio.dev640835.app634878;

final class Audio173287$18 implements Runnable
{
  final Audio173287 audio;
  final AudioItem item;

  Audio173287$18(Audio173287 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio173287.access$5000(this.audio);
    Audio173287.access$5200(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoYear = "";
    this.audio.infoComment = "";
    this.audio.infoPath = this.item.path;
    Audio173287.access$4800(this.audio);
    this.audio.trackInfoShown = true;
    this.audio.showDialog(2);
  }
}
