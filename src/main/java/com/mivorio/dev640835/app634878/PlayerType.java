package com.mivorio.dev640835.app634878;

/**
 * How the playlist screens play a track; the values of the DEFAULT_PLAY_MODE preference
 * (R.array.play_mode_values holds these names).
 */
public enum PlayerType {
    STREAM
}
