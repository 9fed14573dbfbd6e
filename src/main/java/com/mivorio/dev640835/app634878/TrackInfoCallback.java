/*
 * Passes MetadataTask results to the activity: metadata goes straight to showTrackInfo for the
 * item, while errors only set a field.
 */
package com.mivorio.dev640835.app634878;

final class TrackInfoCallback implements MetadataTask.ResultListener
{
    final Audio173266 activity;
    final AudioItem item;
    
    TrackInfoCallback(Audio173266 parent, AudioItem ai)
    {
        activity = parent;
        item = ai;
    }
    
	@Override public final void onResult(final StreamMetadata m)  {
		activity.showTrackInfo(item, m);
	}

	@Override public final void onError(final String errHtml, final int errcode) {
    	 // keep the response text for these error codes
    	 switch (errcode) {
         case -3:
         case -1:
        activity.lastBadHtml = errHtml;
         }
	
     }
}
