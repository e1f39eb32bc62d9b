/*
 * Decides whether two audio tracks are the same by identity, or else by null-safe equality of name
 * and language.
 */
package com.obmelia.drmagent.v2.utils;

import com.obmelia.drmagent.v2.DRMContent;

/**
 * Comparison of audio tracks, which have no equals of their own.
 */
public final class AudioTrackHelper {

    private AudioTrackHelper() {
    }

    /**
     * @return whether both are the same instance, or both are non-null with the same name and
     *         language
     */
    public static boolean isSame(DRMContent.AudioTrack a, DRMContent.AudioTrack b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        // Two null names or two null languages count as equal, so tracks that lack both still
        // match.
        return same(a.getName(), b.getName()) && same(a.getLanguage(), b.getLanguage());
    }

    /**
     * Package-visible null-safe equality, also used by SubtitleTrackHelper.
     */
    static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
