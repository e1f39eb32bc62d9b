/*
 * Maps each kind of cache item to the int tag stored at the start of its record, and says whether
 * that kind is persistent. Tags are read back from stored files, so existing values must keep
 * their numbers.
 */
package com.obmelia.drmagent.v2.internal.cache;

/**
 * Kinds of cache items; the value is the tag that begins an item's stored form.
 */
public enum CacheItemType {
    /** The bytes of one segment or descriptor (CacheEntry). */
    CACHED_MEDIA_CONTENT(1, false),
    /** The download state of one content (CachedContentInfo). */
    CACHED_MEDIA_INFO(2, true),
    /** The names of the content infos in the cache (CacheIndex). */
    CACHE_INDEX(3, true),
    /** One part of a track of a content (CachedContentInfo.MediaPart). */
    MEDIA_PART(4, false);

    private final int value;
    private final boolean persistent;

    CacheItemType(int value, boolean persistent) {
        this.value = value;
        this.persistent = persistent;
    }

    public int getValue() {
        return value;
    }

    /**
     * @return whether a stored item of this kind is also kept in memory, and served from there
     */
    public boolean isPersistent() {
        return persistent;
    }

    /**
     * Searches the four values in turn. An unknown tag, such as one from a damaged file, raises
     * IllegalArgumentException instead of yielding a default.
     */
    public static CacheItemType fromValue(int value) {
        for (CacheItemType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown cache item type: " + value);
    }
}
