package com.mivorio.dev640835.app634878;

/**
 * State of a playlist manager's job. The constant's name() is stored in the managers' shared
 * preferences and sent in their STATUS extra; valueOf() reads it back, so don't rename constants.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
