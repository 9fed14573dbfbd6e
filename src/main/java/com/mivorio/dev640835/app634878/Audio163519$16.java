/*
 * Metadata listener tied to an owner and one audio item; a result is handed to the owner together
 * with that item.
 */
package com.mivorio.dev640835.app634878;

final class Audio163519$16
implements MetadataTask.ResultListener
{
    final Audio163519 owner;
    final AudioItem item;

    Audio163519$16(Audio163519  audio163519, AudioItem audioItem) {
        owner = audio163519;
        item = audioItem;
    }

    @Override 
    public final void onResult(StreamMetadata streamMetadata)
    {
        Audio163519.access$3000(owner, item, streamMetadata);
    }

    @Override 
    public final void onError(String string, int messageId)
    {
        switch (messageId)
        {
            // Only codes -3 and -1 keep the error text on the owner; other codes are ignored.
            case -3: 
            case -1: 
                owner.lastBadHtml = string;
                break;
            default: 
                break;
        }
    }


}
