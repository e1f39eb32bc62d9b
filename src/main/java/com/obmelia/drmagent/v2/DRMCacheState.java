/*
 * Gives three levels of caching for one content, from nothing to all of it.
 */
package com.obmelia.drmagent.v2;

/**
 * How much of a content is in the agent's cache.
 */
public enum DRMCacheState {
    NONE,
    PARTIAL,
    COMPLETE
}
