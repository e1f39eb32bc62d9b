/*
 * Would choose a track's quality level for a bitrate, but select always throws SmoothManifest's
 * not-supported error, whatever its arguments.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

/**
 * Stand-in: picks the quality level of a Smooth Streaming track nearest a bitrate. Smooth
 * Streaming is not supported, so it reports that.
 */
public final class SmoothTrackSelector {

    private SmoothTrackSelector() {
    }

    public static SmoothManifest.Track select(SmoothManifest.Track track, Integer requestedBitrate) {
        throw SmoothManifest.notSupported();
    }
}
