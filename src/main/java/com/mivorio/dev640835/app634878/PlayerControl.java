package com.mivorio.dev640835.app634878;

/**
 * The player behind AudioService.player: what it can do right now, and a seek.
 */
interface PlayerControl {
    enum Command { SEEK_TO }

    /** The player can carry out command now (SEEK_TO: a prepared track that is not a live stream). */
    boolean supports(Command command);

    void seekTo(int ms);
}
