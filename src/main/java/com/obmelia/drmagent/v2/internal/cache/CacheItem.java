/*
 * Defines the shared binary layout and factory for every cache item. write emits the type tag, the
 * key and then the subclass fields. read picks the subclass from the tag, reads the key and hands
 * the rest to readFields. Subclasses must read their fields in exactly the order they write them,
 * and strings go through writeString and readString so null survives the round trip.
 */
package com.obmelia.drmagent.v2.internal.cache;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An item of the agent's cache. Its stored form is the int tag of its type followed by its
 * fields.
 */
public abstract class CacheItem {

    public String key;

    /** Whether storing replaces an existing copy; an item that may replace one is written to a
     * temporary file first. */
    public boolean overwrite;

    public abstract CacheItemType getType();

    /**
     * Only items that replace an existing copy need the temporary file; the answer is the
     * overwrite flag.
     */
    public boolean usesTempFile() {
        return overwrite;
    }

    public int getBufferSize() {
        return 8192;
    }

    /**
     * Final so every record starts with tag then key, which read depends on.
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeInt(getType().getValue());
        writeString(out, key);
        writeFields(out);
    }

    protected abstract void writeFields(DataOutputStream out) throws IOException;

    protected abstract void readFields(DataInputStream in, InputStream source) throws IOException;

    /**
     * Reads an item. A CacheEntry read from a stream keeps that stream for its data, which it
     * reads on demand.
     */
    public static CacheItem read(InputStream source) throws IOException {
        // DataInputStream adds no buffering, so the bytes after the fields stay unread in source
        // for a CacheEntry to take later.
        DataInputStream in = new DataInputStream(source);
        CacheItem item;
        switch (CacheItemType.fromValue(in.readInt())) {
        case CACHED_MEDIA_CONTENT:
            item = new CacheEntry();
            break;
        case CACHED_MEDIA_INFO:
            item = new CachedContentInfo();
            break;
        case CACHE_INDEX:
            item = new CacheIndex();
            break;
        // fromValue throws for unknown tags, so only MEDIA_PART reaches this branch.
        default:
            item = new CachedContentInfo.MediaPart();
            break;
        }
        item.key = readString(in);
        // Both streams are passed because CacheEntry keeps the raw source for its data; the other
        // items ignore it.
        item.readFields(in, source);
        return item;
    }

    static void writeString(DataOutputStream out, String s) throws IOException {
        // A presence flag precedes the text so null and the empty string stay distinct. writeUTF
        // throws if the encoded text exceeds 65535 bytes.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }
}
