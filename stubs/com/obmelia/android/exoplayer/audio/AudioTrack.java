/*
 * Stand-in for the audio track of the player library fork (the library is not rebuilt here): only
 * its error type is named, by the agent's error listener.
 */
package com.obmelia.android.exoplayer.audio;

public final class AudioTrack {

    public static final class InitializationException extends Exception {

        private static final long serialVersionUID = 1L;
    }
}
