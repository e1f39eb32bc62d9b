/*
 * Lists the life states of a content, which opening, downloading and releasing move it between.
 */
package com.obmelia.drmagent.v2;

/**
 * Where a content is in its life.
 */
public enum DRMContentState {
    /** Not opened yet, or released. */
    CLOSED,
    /**
     * Opened, with no download running.
     */
    OPEN,
    /** Downloading into the cache, with no player proxy. */
    DOWNLOADING,
    /** Downloading into the cache while its proxy serves it to a player. */
    OPEN_AND_DOWNLOADING
}
