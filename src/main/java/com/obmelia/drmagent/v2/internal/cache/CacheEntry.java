/*
 * Holds one cached response, either as an in-memory byte array or, after CacheItem.read, as the
 * unread rest of the stream it was loaded from. The stored form is the type tag and key, then the
 * writeHeader fields ending in the data length, then the data bytes. readFields must take those
 * fields back in the same order. An entry from disk keeps its stream until getData drains and
 * closes it, while getStream hands out that same stream, so only one of the two may consume it.
 */
package com.obmelia.drmagent.v2.internal.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * The cached bytes of one segment or descriptor, with the HTTP facts they came with. The data
 * follows the fields up to the end of the stored form. An entry loaded from disk reads its data
 * from the stream it was loaded from; closing that stream (which getData does) frees the entry's
 * lock in the cache.
 */
public class CacheEntry extends CacheItem {

    public int statusCode;

    public String source;

    public long totalLength;

    /**
     * Both range fields start at -1, the value stored when no range was set.
     */
    public long rangeStart = -1;

    public long rangeEnd = -1;

    public String contentType;

    private int bufferSize;

    private byte[] data;

    private InputStream stream;

    /** The data length as stored; -1 when it was stored from a stream of unknown length. */
    private long length = -1;

    @Override
    public CacheItemType getType() {
        return CacheItemType.CACHED_MEDIA_CONTENT;
    }

    @Override
    public int getBufferSize() {
        // A size of zero or less, the default, falls back to CacheItem's 8192 bytes.
        return bufferSize > 0 ? bufferSize : super.getBufferSize();
    }

    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }

    public void setData(byte[] data) {
        this.data = data;
        // Keeps length in step with the array so getLength and the stored header agree; null data
        // resets it to -1.
        this.length = data == null ? -1 : data.length;
    }

    public void setData(ByteBuffer buffer) {
        if (buffer == null) {
            setData((byte[]) null);
        } else {
            byte[] bytes = new byte[buffer.remaining()];
            // Copying through a duplicate leaves the caller's position untouched: a buffer at
            // position 4 with limit 10 gives 6 bytes and stays at position 4.
            buffer.duplicate().get(bytes);
            setData(bytes);
        }
    }

    /**
     * @return the data; for an entry loaded from disk it is read whole, and its stream closed
     */
    public byte[] getData() throws IOException {
        if (data == null && stream != null) {
            try {
                // The stored length, when known, only sets the starting capacity; otherwise it
                // starts at 8192 bytes and grows as needed.
                ByteArrayOutputStream out = new ByteArrayOutputStream(length > 0 ? (int) length : 8192);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = stream.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // setData also replaces length with the number of bytes actually read.
                setData(out.toByteArray());
            } finally {
                // The stream is closed and dropped even when a read fails, so the cache lock tied
                // to it is released either way and later calls do not read it again.
                stream.close();
                stream = null;
            }
        }
        return data;
    }

    /**
     * @return the data length in bytes, or -1 when unknown
     */
    public long getLength() {
        // Once data is in memory its real length wins; before that the length read from the stored
        // header is returned.
        return data != null ? data.length : length;
    }

    /**
     * @return a stream of the data; for an entry loaded from disk the caller must close it
     */
    public InputStream getStream() {
        // A disk entry returns its one live stream, not a copy, so reading it uses up the bytes
        // getData would read. With no data at all an empty stream is returned.
        return stream != null ? stream : new ByteArrayInputStream(data == null ? new byte[0] : data);
    }

    /**
     * @return a stream of the data, to be closed by the caller
     */
    public InputStream openStream() throws IOException {
        return getStream();
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // The header carries getLength so a reader knows how many data bytes follow it.
        writeHeader(out, getLength());
        if (data != null) {
            out.write(data);
        }
    }

    /**
     * Writes this entry with its data copied from the source to its end; its length is the number
     * of bytes read, so a source of unknown length is read whole before the header is written.
     */
    public void writeContent(DataOutputStream out, InputStream source, int bufferSize) throws IOException {
        // The whole source is buffered in memory first because the length field comes before the
        // data. For example, a 20000-byte source with bufferSize 0 is read in 8192-byte chunks and
        // stored with length 20000.
        ByteArrayOutputStream stored = new ByteArrayOutputStream(bufferSize > 0 ? bufferSize : 8192);
        byte[] buffer = new byte[bufferSize > 0 ? bufferSize : 8192];
        int n;
        while ((n = source.read(buffer)) != -1) {
            stored.write(buffer, 0, n);
        }
        // Writes the tag and key exactly as write() does, because write() would take the data from
        // this entry instead of from the source.
        out.writeInt(getType().getValue());
        writeString(out, key);
        writeHeader(out, stored.size());
        stored.writeTo(out);
    }

    /**
     * This field order is the order readFields reads them back. Changing one means changing the
     * other, and files already stored would no longer parse.
     */
    private void writeHeader(DataOutputStream out, long dataLength) throws IOException {
        out.writeInt(statusCode);
        writeString(out, this.source);
        out.writeLong(totalLength);
        out.writeLong(rangeStart);
        out.writeLong(rangeEnd);
        writeString(out, contentType);
        out.writeLong(dataLength);
    }

    @Override
    protected void readFields(DataInputStream in, InputStream source) throws IOException {
        statusCode = in.readInt();
        this.source = readString(in);
        totalLength = in.readLong();
        rangeStart = in.readLong();
        rangeEnd = in.readLong();
        contentType = readString(in);
        // This is the data length written by writeHeader; the data itself is left unread in
        // source.
        length = in.readLong();
        // The entry now owns the open stream until getData or the caller of getStream closes it.
        stream = source;
    }

    @Override
    public String toString() {
        return "CacheEntry{" + key + ", " + contentType + ", " + getLength() + " byte(s)}";
    }
}
