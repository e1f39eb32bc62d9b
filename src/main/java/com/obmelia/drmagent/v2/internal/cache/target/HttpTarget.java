/*
 * Adds to a part's data target the URL to fetch and an optional byte range; hasRange checks the
 * range and toString shows it.
 */
package com.obmelia.drmagent.v2.internal.cache.target;

import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo;

/**
 * A piece of data of a part that is fetched over HTTP: a whole URL, or a byte range of it.
 */
public class HttpTarget extends CachedContentInfo.MediaTarget {

    public String url;

    /** -1 without a byte range. */
    public long offset;

    /** -1 without a byte range. */
    public long length;

    public HttpTarget(String key, String name, String url, long offset, long length) {
        super(key, name);
        this.url = url;
        this.offset = offset;
        this.length = length;
    }

    public boolean hasRange() {
        // Needs a non-negative offset and a positive length. Offset 0 with length 500 is a range,
        // shown as 500@0, while offset -1 or length 0 is not.
        return offset >= 0 && length > 0;
    }

    @Override
    public String toString() {
        return "HttpTarget{" + url + (hasRange() ? ", " + length + "@" + offset : "") + "}";
    }
}
