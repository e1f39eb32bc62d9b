/*
 * Holds immutable totals for the whole cache, set once and read back by two getters.
 */
package com.obmelia.drmagent.v2;

/**
 * How much the agent's cache holds: the contents in it and their size on disk.
 */
public class DRMCacheStatus {

    private final long cacheSize;
    private final int itemCount;

    /**
     * Both values are taken as given, with no check on sign or range.
     */
    public DRMCacheStatus(long cacheSize, int itemCount) {
        this.cacheSize = cacheSize;
        this.itemCount = itemCount;
    }

    /** @return bytes */
    public long getCacheSize() {
        return cacheSize;
    }

    /** @return how many contents are cached, wholly or in part */
    public int getItemCount() {
        return itemCount;
    }
}
