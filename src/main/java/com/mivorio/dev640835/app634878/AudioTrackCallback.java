/*
 * Passes a stream metadata result, along with the track it was requested for, to the activity's
 * showTrackInfo, and keeps the message for some errors.
 */
package com.mivorio.dev640835.app634878;

final class AudioTrackCallback implements StreamMetadataReader.ResultListener {
    final Audio173270 outer;
    private final AudioItem item;

    AudioTrackCallback(Audio173270 audio, AudioItem audioTrackInfo) {
        outer = audio;
        item = audioTrackInfo;
    }

    @Override
    public final void onError(String errorMsg, int error) {
        // Only codes -3 and -1 store the message in lastBadHtml; any other code is ignored.
        switch (error) {
            case -3:
            case -1:
                outer.lastBadHtml = errorMsg;
                break;
        }
    }

	@Override
	public final void onResult(StreamMetadata metadata) {
		outer.showTrackInfo(item, metadata);
	}

}
