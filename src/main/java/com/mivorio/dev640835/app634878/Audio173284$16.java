/*
 * Passes metadata for the captured item to the outer Audio173284. Error types -3 and -1 store the
 * HTML in its lastBadHtml field, and all other error types are ignored.
 */
package com.mivorio.dev640835.app634878;

final class Audio173284$16 implements MetadataTask.ResultListener {

	final Audio173284 outer;
	final AudioItem val$item;

	Audio173284$16(Audio173284 audio173284, AudioItem audioitem)
	{
		outer = audio173284;
		val$item = audioitem;
	}

	@Override
	public final void onMetadata(StreamMetadata metadata)
	{
		Audio173284.access$3000(outer, val$item, metadata);
	}

	@Override
	public final void onError(String html, int errorType)
	{
	        switch(errorType) { 
		        case -3: 
		        case -1:
		        	outer.lastBadHtml = html;
		        	break; 

		        default:
		        	break;
	        }
    }
}
