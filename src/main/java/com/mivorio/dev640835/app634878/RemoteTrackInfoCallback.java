/*
 * Listener for a TrackInfoTask result that clears the activity's pending lookup, fills its track
 * info fields from the item and the result, then opens dialog 2.
 */
package com.mivorio.dev640835.app634878;

final class RemoteTrackInfoCallback  implements TrackInfoTask.Listener {
    final Audio173266 activity;
    final AudioItem item;

    RemoteTrackInfoCallback(Audio173266 parent, AudioItem ai)
    {
        activity = parent;
        item = ai;
    }

    @Override public final void onTrackInfo(TrackInfo ti) {
        activity.removeDialog(3);
        activity.trackInfoTask = null;
        activity.gettingTrackItem = null;
        activity.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, while title and description still
        // come from the item.
        if (ti != null) {
            activity.trackInfoArtist = ti.artist;
            activity.trackInfoAlbum = ti.album;
            activity.trackInfoYear = ti.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The scroll offset starts at zero for each new result.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
