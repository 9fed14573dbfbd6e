/*
 * Receives the result of a stream metadata lookup for one AudioItem. A result shows that item's
 * track info; error statuses -3 and -1 store the URL in app.lastBadHtml, and other statuses are
 * ignored.
 */
package com.mivorio.dev640835.app634878;

final class Audio173279$16 implements StreamMetadataFetcher.ResultListener {
	final Audio173279		app;
	final AudioItem			item;
	Audio173279$16(Audio173279 app, AudioItem item) {
		this.app = app;
		this.item = item;
	}
	@Override
	public final void onResult(StreamMetadata metaData) {
		Audio173279.showTrackInfo(this.app, this.item, metaData);
	}

	@Override
	public final void onError(String url, int status) {
	    switch (status) {
	    case -3:
	    case -1:
	    	app.lastBadHtml = url;
	        break;
	    default:
	        break;
	    }
	}

}
