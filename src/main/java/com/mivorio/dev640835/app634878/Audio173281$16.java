/*
 * Callback from a TrackerRequest that passes the ready tracker, together with the captured
 * activity and item, on to Audio173281; on failure codes -3 or -1 it stores the message in the
 * activity's statusMessage, and it ignores every other code.
 */
package com.mivorio.dev640835.app634878;

final class Audio173281$16 implements TrackerRequest.Listener {
    final Audio173281 activity;
    final AudioItem item;
    
    Audio173281$16(Audio173281 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackerReady(AnalyticsTracker analyticsTracker) {
        Audio173281.access$3000(activity, item, analyticsTracker);
    }
    
    @Override
    public final void onTrackerError(String msg, int failureReason) {
        switch (failureReason) {
        default:
            break;
        case -3:
        case -1:
            activity.statusMessage = msg;
            break;
        }
    }
}
