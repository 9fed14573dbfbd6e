/*
 * Callback for a metadata request about one item: a result shows that item's track info on the
 * activity, and a failure keeps the returned HTML in lastBadHtml only for codes -1 and -3,
 * ignoring every other code.
 */
package com.mivorio.dev640835.app634878;

import com.mivorio.dev640835.app634878.StreamMetadataFetcher.ResultListener;

final class Audio173282$16 implements ResultListener
{
    final AudioItem item;
    final Audio173282 audio;

    Audio173282$16(Audio173282 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamMetadata meta)
    {
        audio.showTrackInfo(item, meta);
    }

    @Override
    public final void onFailure(String html, int httpStatus)
    {
        switch (httpStatus)
        {
        case -1:
        case -3:
            audio.lastBadHtml = html;
            break;
        }
    }
}
