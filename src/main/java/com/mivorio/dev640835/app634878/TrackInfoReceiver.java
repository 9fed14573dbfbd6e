/*
 * Callback that fills the parent's track-info fields from a fetched TrackInfo together with the
 * AudioItem's title and description, then prepares the view and shows dialog 2 after removing
 * dialog 3. The item's title and description always come from the AudioItem, not the fetched data.
 */
package com.mivorio.dev640835.app634878;

// Receives track info for an audio item
          final class TrackInfoReceiver implements TrackInfoListener {
                // Constructor
                TrackInfoReceiver(Audio173269 parent, AudioItem item) {
                      outer = parent;
                      
                      this.item = item;
                }
                
                // Handles Track Info retrieval
                @Override
                public void onTrackInfo(TrackInfo trackInfo) {
                      outer.removeDialog(3);
                      outer.clearTrackInfo();
                      outer.trackInfoTitle =
                            item.title;
                      // A null result still opens the dialog: artist, album and year are blanked,
                      // so only the item's own title and description appear.
                      if (trackInfo != null) {
                            // Handle Track Info
                            outer.trackInfoArtist =
                                  trackInfo.artist;
                            outer.trackInfoAlbum =
                                  trackInfo.album;
                            outer.trackInfoYear =
                                  trackInfo.year;
                      } else {
                            outer.trackInfoArtist = "";
                            outer.trackInfoAlbum = "";
                            outer.trackInfoYear = "";
                      }
                      // Shoutcast is always blank on this path, whatever the result.
                      outer.trackInfoShoutcast = "";
                      outer.trackInfoDescription =
                            item.description;
                      outer.prepareTrackInfoView();
                            outer.showingTrackInfo = true;
                            // The reset runs after the view has been prepared and the flag set,
                            // the reverse of the order used in ShowTrackInfoTask.
                            outer.resetTrackInfoState(); 
                            outer.showDialog(2);
                }
                
                private final Audio173269 outer;
                
                // Handles item
                private final AudioItem item;
          };
