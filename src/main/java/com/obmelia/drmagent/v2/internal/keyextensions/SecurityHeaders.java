/*
 * Checks the first bytes of a segment for a known media start, and a segment that starts with
 * anything else is taken to carry a security header.
 */
package com.obmelia.drmagent.v2.internal.keyextensions;

/**
 * Tells whether a segment starts with a security header, which protected segments carry in front
 * of their media data.
 */
public final class SecurityHeaders {

    private SecurityHeaders() {
    }

    /**
     * @param start the first bytes of a segment (30 are read)
     * @return true when the segment starts straight with media data: a TS packet (sync byte
     *         0x47), an ID3 tag or an ADTS frame, so it has no security header
     */
    public static boolean isMissing(byte[] start) {
        if (start.length >= 1 && start[0] == 0x47) {
            return true;
        }
        if (start.length >= 3 && start[0] == 'I' && start[1] == 'D' && start[2] == '3') {
            return true;
        }
        // Java bytes are signed, so each one is masked before comparing, and this tests the twelve
        // set sync bits of an ADTS header. An array too short for every check, including an empty
        // one, returns false.
        return start.length >= 2 && (start[0] & 0xFF) == 0xFF && (start[1] & 0xF0) == 0xF0;
    }
}
