package com.mivorio.dev640835.app634878;

/**
 * One entry of the audio cache: whether the track's file is in the cache folder, where it is, the
 * playback position and the download or playback state of the row.
 */
public class CacheItem {

    /**
     * State of a cache entry. The download states are set by AudioCacheService, the playback
     * states by the playlist screens.
     */
    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR,
        PLAYING, STREAMING, STOPPED, PAUSED
    }

    /** The file is in the cache. */
    public boolean cached;
    public CacheItemState state = CacheItemState.NONE;
    /** Full path of the cached file; "" until one is generated. */
    String path = "";
    /** Playback position, reset to 0 by the screens. */
    int progress;

    /**
     * A new entry that is in no cache: state NONE, not cached, no path.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
