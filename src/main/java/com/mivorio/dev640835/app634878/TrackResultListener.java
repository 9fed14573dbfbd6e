/*
 * Adapts MetadataTask results to the parent. Metadata goes to handleStreamMetadata together with
 * the AudioItem given at construction, and an error only records its html in the parent for
 * certain codes. The item is used only on success.
 */
package com.mivorio.dev640835.app634878;

// Callback Class
          final class TrackResultListener implements MetadataTask.ResultListener {
                // Constructor
                TrackResultListener(Audio173269 parent, AudioItem item) {
                      outer = parent;
                      
                      this.item = item;
                }
                
                // Handles stream metadata retrieval
                @Override
                public void onResult(StreamMetadata metadata) {
                      outer.handleStreamMetadata(item, metadata);
                }
                
                // Keeps the returned html for codes -3 and -1
                @Override
                public void onError(String html, int errorCode) {
                	
                      // Any other code is dropped without effect; for the kept codes, each new
                      // error overwrites the previously stored html.
                      switch (errorCode) {                            
                            case -3:
                            case -1:
                                  outer.lastBadHtml = html;      
                            break;
                            default:
                            break;
                      }
                }
                
                private final Audio173269 outer;
                
                private final AudioItem item;
          };
