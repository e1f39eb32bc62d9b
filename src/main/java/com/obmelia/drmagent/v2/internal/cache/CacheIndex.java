/*
 * Keeps the insertion-ordered set of content-info keys under one fixed key, so each save replaces
 * the last. Its stored fields are the timestamp, the count of names and each name, which
 * readFields takes back in that order.
 */
package com.obmelia.drmagent.v2.internal.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The keys of the content infos in the cache, stored under "cache.idx", with the time they were
 * last checked.
 */
public class CacheIndex extends CacheItem {

    public final Set<String> itemNames = new LinkedHashSet<String>();

    /** The same set as itemNames. */
    public final Set<String> keys = itemNames;

    /**
     * Defaults to creation time; readFields replaces it with the stored value.
     */
    private long timestamp = System.currentTimeMillis();

    public CacheIndex() {
        key = "cache.idx";
        // With overwrite set, each store replaces the previous index and goes through a temporary
        // file.
        overwrite = true;
    }

    @Override
    public CacheItemType getType() {
        return CacheItemType.CACHE_INDEX;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        out.writeLong(timestamp);
        out.writeInt(itemNames.size());
        for (String name : itemNames) {
            out.writeUTF(name);
        }
    }

    @Override
    protected void readFields(DataInputStream in, InputStream source) throws IOException {
        timestamp = in.readLong();
        // Names are added to the existing set, which is empty on a fresh index. Duplicates
        // collapse, so a stored count of 3 with one name repeated yields 2 entries.
        for (int i = in.readInt(); i > 0; i--) {
            itemNames.add(in.readUTF());
        }
    }

    @Override
    public String toString() {
        return "CacheIndex" + itemNames;
    }
}
