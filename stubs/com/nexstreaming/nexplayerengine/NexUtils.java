/*
 * Stand-in for the NexPlayer SDK's text helpers: names for the stand-in player's render modes and
 * states.
 */
package com.nexstreaming.nexplayerengine;

public class NexUtils {

    public static String resolveRendererMode(int mode) {
        return "renderer " + mode;
    }

    public static String toStateStr(int state) {
        switch (state) {
            case NexPlayer.NEXPLAYER_STATE_CLOSED:
                return "Closed";
            case NexPlayer.NEXPLAYER_STATE_STOP:
                return "Stopped";
            case NexPlayer.NEXPLAYER_STATE_PLAY:
                return "Playing";
            case NexPlayer.NEXPLAYER_STATE_PAUSE:
                return "Paused";
            default:
                return "None";
        }
    }
}
