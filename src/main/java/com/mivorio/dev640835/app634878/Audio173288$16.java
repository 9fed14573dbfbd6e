package com.mivorio.dev640835.app634878;

/**
 * Called when metadata is received
 */
final class Audio173288$16 implements StreamMetadataFetcher.ResultListener {
	final AudioItem val$item;
	final Audio173288 this$0;
	
	Audio173288$16(Audio173288 audio173288, AudioItem audioItem) {
		this$0 = audio173288;
		val$item = audioItem;
	}
	
	@Override
	public final void onMetadataReceived(StreamMetadata metadata) {
		this$0.onStreamMetadataReceived(val$item, metadata);
	}
	
	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned html in lastBadHtml. All other codes are
		// ignored.
		switch (errorCode) {
			case -3:
			case -1:
				this$0.lastBadHtml = html;
				break;

			default:
				break;
		}
	}
}
