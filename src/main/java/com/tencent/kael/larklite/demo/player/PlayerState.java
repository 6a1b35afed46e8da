package com.tencent.kael.larklite.demo.player;

/**
 * Player state codes stored as ints. No state has the value 2.
 */
public class PlayerState {

    /**
     * The player state does not start
     */
    public static final int UNSTART = 0;
    /**
     * PLAYING: player state is playing
     */
    public static final int PLAYING = 1;
    /**
     * PAUSE: Player State Pause
     */
    public static final int PAUSE = 3;
    /**
     * STOP: player state stop
     */
    public static final int STOP = 4;
}
