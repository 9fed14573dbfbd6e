/*
 * Fallback that fills the same info fields as the TrackInfoListener in Audio173281$17, but uses
 * only the item's title and description and leaves every other text field empty, before showing
 * dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class Audio173281$18 implements Runnable {
    final Audio173281 activity;
    final AudioItem item;
    
    Audio173281$18(Audio173281 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio173281.access$5000(activity);
        Audio173281.access$5200(activity);
        activity.infoTitle = item.title;
        activity.infoPrimaryText = "";
        activity.infoSecondaryText = "";
        activity.infoTertiaryText = "";
        activity.infoExtraText = "";
        activity.infoDescription = item.description;
        Audio173281.access$4800(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
