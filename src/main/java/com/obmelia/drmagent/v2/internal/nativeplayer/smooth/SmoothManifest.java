/*
 * Represents a Smooth Streaming manifest whose every query throws a DRMAgentException with
 * DRMError.NOT_SUPPORTED, so callers that reach it get that error instead of tracks.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.smooth;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

/**
 * Stand-in: the parsed manifest of a Smooth Streaming content. The agent has no parser for it, so
 * none is ever made; each question reports the format as not supported.
 */
public class SmoothManifest {

    public boolean isAudioOnly() {
        throw notSupported();
    }

    public Track getAudioTrack() {
        throw notSupported();
    }

    public Track getVideoTrack() {
        throw notSupported();
    }

    /**
     * Returns rather than throws, so callers write throw notSupported() and the compiler sees that
     * the method cannot return normally.
     */
    static DRMAgentException notSupported() {
        return new DRMAgentException("Smooth Streaming is not supported", DRMError.NOT_SUPPORTED);
    }

    /**
     * A stream of the manifest, with its quality levels.
     */
    public static class Track {
    }
}
