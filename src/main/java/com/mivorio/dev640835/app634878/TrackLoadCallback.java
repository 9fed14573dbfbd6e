package com.mivorio.dev640835.app634878;

/**
 * Passes the metadata result for one track to its owner.
 */
final class TrackLoadCallback implements MetadataTask.ResultListener {

	final AudioItem track;
	final Audio173293 owner;

	TrackLoadCallback(Audio173293 owner_, AudioItem track_)
	{
		track = track_;
		owner = owner_;
	}

	/**
	 * Called when the track info has been retrieved.
	 *
	 * @param properties the retrieved metadata
	 */
	@Override
	public final void onResult(StreamMetadata properties)
	{
		owner.showTrackInfo(track, properties);
	}

	/**
	 * Called if the track info could not be retrieved.
	 *
	 * @param errorMessage a description of the error which occurred
	 * @param status the error status; the message is only kept for -3 and -1
	 */
	@Override
	public final void onError(String errorMessage, int status) {
		// Only statuses -3 and -1 keep the message, in lastBadHtml. Every other status is ignored.
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = errorMessage;
			break;
		default:
		}
	}
}
