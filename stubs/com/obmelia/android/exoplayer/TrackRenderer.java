/*
 * Stand-in for the track renderer of the player library fork (the library is not rebuilt here):
 * it renders nothing. It holds what the engine stand-in reports for it: the names of its tracks
 * and the duration of the media it would read from its data source.
 */
package com.obmelia.android.exoplayer;

import com.obmelia.android.exoplayer.upstream.HttpDataSource;

public class TrackRenderer {

    final String[] tracks;
    final long durationUs;

    /**
     * @param dataSource where the media would be read from (unused: nothing is read)
     * @param durationUs the duration of the media, or ExoPlayer.UNKNOWN_TIME
     */
    public TrackRenderer(HttpDataSource dataSource, String[] tracks, long durationUs) {
        this.tracks = tracks;
        this.durationUs = durationUs;
    }

    /**
     * A message from the application (a surface, a volume): taken, and nothing is rendered.
     */
    void handleMessage(int messageType, Object message) {
    }
}
