package com.obmelia.drmagent.v2.subtitles;

/**
 * A subtitle cue, handed from the player's text renderer to the application's
 * MediaPlayer.OnTimedTextListener.
 */
public class Subtitle {
}
