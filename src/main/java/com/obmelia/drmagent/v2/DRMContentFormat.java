/*
 * Lists the streaming formats a caller may name; the agent here opens only HTTP_LIVE_STREAMING.
 */
package com.obmelia.drmagent.v2;

/**
 * Streaming format of a content.
 */
public enum DRMContentFormat {
    HTTP_LIVE_STREAMING,
    SMOOTH_STREAMING,
    CFF,
    PIFF
}
