/*
 * Forwards StreamTitleSnooper metadata for one item to the owner's showTrackInfo. Errors only
 * update owner.lastBadHtml for some codes; no dialog or message is shown from here.
 */
package com.mivorio.dev640835.app634878;

final class Audio173275ResultCallback implements StreamTitleSnooper.ResultListener {
	final Audio173275 owner;
	final AudioItem item;
	
    Audio173275ResultCallback(final Audio173275 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamMetadata streamMetadata) {
		owner.showTrackInfo(item, streamMetadata);
	}
	
	@Override
	public final void onError(String html, int responseCode) {
        // only these error codes keep the returned html
        switch (responseCode) {
            case -3:
            case -1:
        	    owner.lastBadHtml = html;
                break;
            default:
                break;
        }
	}
}
