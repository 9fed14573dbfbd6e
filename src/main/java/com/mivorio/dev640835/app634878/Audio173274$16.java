/*
 * A listener bound to one AudioItem that hands received stream metadata, together with that item,
 * to its owner Audio173274; it keeps the HTML of results with code -1 or -3 in owner.lastBadHtml
 * and ignores all other codes.
 */
package com.mivorio.dev640835.app634878;

final class Audio173274$16 implements StreamMetadataFetcher.ResultListener {

	final Audio173274 owner;
	
	final AudioItem item;
	
	Audio173274$16(Audio173274 audio173274, AudioItem item) {
	    owner = audio173274;
	    this.item = item;
	}
	
	@Override
	public final void onMetadataReceived(StreamMetadata sm) {
		Audio173274.access$3000(owner, item, sm);
	}
	
	@Override
	public final void onResult(String resultHTML, int resultCode) {
		switch (resultCode) {
		case -1:
		case -3:
			owner.lastBadHtml = resultHTML;
			break;
		}
	}
}
