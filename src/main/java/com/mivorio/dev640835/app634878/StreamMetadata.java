package com.mivorio.dev640835.app634878;

/**
 * Statistics of a SHOUTcast live stream, as read by {@link MetadataTask} from the server's
 * status page (7.html). Also carries file tags ({@link #StreamMetadata(TrackInfo)}) for screens
 * that show both kinds through one method.
 */
public class StreamMetadata {

    /** Shared "nothing was read"; compared by identity. */
    private static final StreamMetadata EMPTY = new StreamMetadata("");

    /** Non-zero when the server reports its source online (stream status). */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** Stream bitrate in kbit/s. */
    public int bitrate;

    private final String songTitle;

    StreamMetadata(String songTitle) {
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** File tags shown as metadata: song title is the tag title, the numbers are 0. */
    public StreamMetadata(TrackInfo info) {
        this(info != null ? info.title : "");
    }

    public static StreamMetadata empty() {
        return EMPTY;
    }

    /** Current song of the stream; "" when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
