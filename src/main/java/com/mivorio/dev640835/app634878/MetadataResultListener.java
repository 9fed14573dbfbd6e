/*
 * Forwards a metadata result to Audio173292.showTrackInfo with the stored item; on error it keeps
 * the message in the owner's lastBadHtml only for status codes -3 and -1, and drops any other
 * error.
 */
package com.mivorio.dev640835.app634878;

final class MetadataResultListener implements ResultListener {
    final com.mivorio.dev640835.app634878.Audio173292 owner;
    final AudioItem item;

    MetadataResultListener(final com.mivorio.dev640835.app634878.Audio173292 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(final StreamMetadata metadata) {
        com.mivorio.dev640835.app634878.Audio173292.showTrackInfo(owner, item, metadata);
    }

    @Override
    public final void onError(String message, int status) {
        switch (status) {
            case -3:
            case -1:
                owner.lastBadHtml = message;
                break;
        }
    }
}
