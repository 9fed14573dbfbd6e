/*
 * Metadata task callback that passes the metadata for the captured item to the owner through
 * access$3000. On error codes -1 and -3 it stores the returned html in owner.lastHtml, and it
 * ignores all other codes.
 */
package com.mivorio.dev640835.app634878;

final class Audio173289$16 implements MetadataTask.ResultListener {
    final Audio173289 owner;
    final AudioItem item;
    Audio173289$16(Audio173289 paramAudio173289, AudioItem paramAudioItem) {
        owner = paramAudio173289;
        item = paramAudioItem;
    }

    @Override
    public final void onMetadata(StreamMetadata metadata) {
        Audio173289.access$3000(owner, item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        switch (code) {
        case -1:
        case -3:
            owner.lastHtml = html;
            break;
        }
    }
}
