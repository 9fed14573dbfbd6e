/*
 * Receives the outcome of a MetadataTask for one AudioItem on behalf of an Audio173277 activity.
 * Metadata is passed to Audio173277.showTrackInfo, while for error types -3 and -1 the description
 * is kept in owner.lastBadHtml and all other errors are ignored.
 */
package com.mivorio.dev640835.app634878;

final class Audio173277$16 implements MetadataTask.ResultListener
{
    final Audio173277 owner; final AudioItem item;

    Audio173277$16(final Audio173277 activity, final AudioItem item) { this.owner = activity; this.item = item; }

    @Override
    public final void onResult(final StreamMetadata metadata) { Audio173277.showTrackInfo(owner, item, metadata); }

    @Override
    public final void onError(final String description, final int errType)
    {
        switch (errType)
        {
            case -3:
            case -1:
                owner.lastBadHtml = description; break;
            default:
                break;
        }   
    }
}
