package com.mivorio.dev640835.app634878;

/**
 * Tags of an audio file (asset or remote), as read by {@link AssetInfoTask} and
 * {@link RemoteInfoTask}. Delivered never null; a tag that is unknown is "".
 */
public class TrackInfo {

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";

    /** SHOUTcast line of the source, shown in place of the URL when not empty (screen 84). */
    public String SOURCE_STRING_EXTRA = "";
    /** Address of the source, shown when SOURCE_STRING_EXTRA is empty (screen 84). */
    public String SOURCE_URL_EXTRA = "";

    public TrackInfo() {
    }
}
