/*
 * Removes dialog 3 on the parent and shows a long toast with the unable_to_get_track_info string.
 */
package com.mivorio.dev640835.app634878;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
                // Constructor
                TrackInfoErrorTask(Audio173269 parent) {
                      outer = parent;
                }
                
                @Override
                public void run() {
                      outer.removeDialog(3);
                      Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
                
                private final Audio173269 outer;
          };
