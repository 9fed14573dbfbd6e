/*
 * Rebuilds the parent's track-info fields from the AudioItem alone, using its title and
 * description and blanking artist, album, year and shoutcast. It removes dialog 3, prepares the
 * view, sets showingTrackInfo and then shows dialog 2. It touches parent UI state, so it is meant
 * to run where that state may be changed.
 */
package com.mivorio.dev640835.app634878;

// Show Track Info
          final class ShowTrackInfoTask implements Runnable {
                // Constructor
                ShowTrackInfoTask(Audio173269 parent, AudioItem item) {
                      outer = parent;
                      
                      this.item = item;
                }
                
                @Override
                public void run() {
                      outer.removeDialog(3);
                      outer.clearTrackInfo();         
                      // Here the state is reset before the fields are filled; TrackInfoReceiver
                      // resets it after preparing the view.
                      outer.resetTrackInfoState();
                      outer.trackInfoTitle =
                            item.title;
                      outer.trackInfoArtist = "";
                      outer.trackInfoAlbum = "";
                      outer.trackInfoYear = "";      
                      outer.trackInfoShoutcast = "";
                      outer.trackInfoDescription =
                            item.description;
                      outer.prepareTrackInfoView();
                      outer.showingTrackInfo = true;
                      outer.showDialog(2);
                }
                
                private final Audio173269 outer;
                
                // Handles track
                private final AudioItem item;
          };
