/*
 * Receives track info, removes dialog 3, and fills the activity's info fields from the item and
 * the TrackInfo before showing dialog 2. A null TrackInfo leaves the three text fields as empty
 * strings. infoExtraText is always cleared.
 */
package com.mivorio.dev640835.app634878;

final class Audio173281$17 implements TrackInfoListener {
    final Audio173281 activity;
    final AudioItem item;
    
    Audio173281$17(Audio173281 audio, AudioItem audioItem) {
        activity = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio173281.access$5000(activity);
        activity.infoTitle = item.title;
        if (trackInfo != null) {
            activity.infoPrimaryText = trackInfo.primaryText;
            activity.infoSecondaryText = trackInfo.secondaryText;
            activity.infoTertiaryText = trackInfo.tertiaryText;
        }
        else {
            activity.infoPrimaryText = "";
            activity.infoSecondaryText = "";
            activity.infoTertiaryText = "";
        }
        activity.infoExtraText = "";
        activity.infoDescription = item.description;
        Audio173281.access$4800(activity);
        activity.showingTrackInfo = true;
        Audio173281.access$5200(activity);
        activity.showDialog(2);
    }
}
