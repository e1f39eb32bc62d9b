/*
 * Decides whether two subtitle tracks are the same, using the same rule as the audio helper.
 */
package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMContent;

/**
 * Comparison of subtitle tracks, which have no equals of their own.
 */
public final class SubtitleTrackHelper {

    private SubtitleTrackHelper() {
    }

    /**
     * @return whether both are the same instance, or both are non-null with the same name and
     *         language
     */
    public static boolean isSame(DRMContent.SubtitleTrack a, DRMContent.SubtitleTrack b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Reuses the audio helper's null-safe compare, so a null name or language matches only
        // another null.
        return AudioTrackHelper.same(a.getName(), b.getName())
                && AudioTrackHelper.same(a.getLanguage(), b.getLanguage());
    }
}
