/*
 * Looks up per-track key information in one process-wide map keyed by track id, and a track with
 * no entry is treated as clear.
 */
package com.obmelia.drmagent.v2.internal.keyextensions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The key information of protected tracks, which comes with their licences. Clear tracks have
 * none.
 */
public final class KeyExtensionManager {

    /**
     * How the player is given the key of a track.
     */
    public static final class KeyInformation {

        /** Whether the header and IV go with the reply rather than in front of the data. */
        public boolean useKrypton;

        public byte[] drmHeader;

        public byte[] iv;
    }

    private static final Map<String, KeyInformation> keys = new ConcurrentHashMap<String, KeyInformation>();

    private KeyExtensionManager() {
    }

    /**
     * @return the key information of the track, or null for a clear track
     */
    public static KeyInformation getKeyInformation(String trackId) {
        // ConcurrentHashMap rejects a null key, so a null track id is answered with null here and
        // never reaches get.
        return trackId == null ? null : keys.get(trackId);
    }
}
