package com.mivorio.dev640835.app634878;

/**
 * The audio cache store: the state, path and cached flag of each track, keyed by the track's URI.
 * Implemented by AudioCacheMap (the store itself) and by AudioCacheService (which forwards to it).
 */
public interface PendingLoader {

    /** The entry of uri, or CacheItem.empty() when there is none. */
    CacheItem getCacheItem(String uri);

    /** Folder that holds the cached files. */
    String getCacheDirectory();

    void setListener(AudioCacheStoreListener listener);

    void setProgress(String uri, int progress);

    void setProgressAndState(String uri, int progress, CacheItem.CacheItemState state);

    void setState(String uri, CacheItem.CacheItemState state);

    void setPath(String uri, String path);

    void setCached(String uri, boolean cached);

    boolean contains(String uri);

    boolean isCached(String uri);

    CacheItem.CacheItemState getState(String uri);

    /** Full path of the cached file of uri; "" when none is known. */
    String getPath(String uri);

    /** Name of the cache file for uri. */
    String getFileName(String uri);

    /** Full path in the cache folder where the file of uri is to be stored. */
    String generatePath(String uri);

    /**
     * Told of each state change of an entry.
     */
    interface AudioCacheStoreListener {
        void onStateChanged(String uri, CacheItem.CacheItemState state);
    }
}
