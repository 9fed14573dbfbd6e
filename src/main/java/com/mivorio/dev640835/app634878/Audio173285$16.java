/*
 * Waits for fetched stream metadata for one AudioItem and passes it to Audio173285.showTrackInfo.
 * On an error it stores the returned html in outer.lastBadHtml, but only for error codes -3 and
 * -1; it ignores all other codes.
 */
package com.mivorio.dev640835.app634878;

final class Audio173285$16 implements MetadataFetcher.ResultListener
{
	final Audio173285 outer;
	final AudioItem item;
	
	Audio173285$16(Audio173285 impl, AudioItem audioItem)
	{
		outer = impl;
		item = audioItem;
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		switch(errorCode)
		{
			case -3: 
			case -1: 
				outer.lastBadHtml = html;
				break;
		}
	}

	@Override
	public final void onResult(StreamMetadata metadata)
	{
		Audio173285.showTrackInfo(outer, item, metadata);
	}
}
