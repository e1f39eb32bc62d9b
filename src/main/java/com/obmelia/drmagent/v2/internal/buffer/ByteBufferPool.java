/*
 * Keeps one shared, capped set of cleared byte buffers for reuse. All access goes through
 * getInstance, and release is synchronized so several threads may return buffers at once.
 */
package com.obmelia.drmagent.v2.internal.buffer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide pool of the sample buffers that encrypted samples are copied into; a buffer
 * given back is kept, cleared, for the next sample, up to a few buffers.
 */
public final class ByteBufferPool {

    private static final int MAX_KEPT = 8;

    private static final ByteBufferPool instance = new ByteBufferPool();

    private final List<ByteBuffer> free = new ArrayList<ByteBuffer>();

    private ByteBufferPool() {
    }

    public static ByteBufferPool getInstance() {
        return instance;
    }

    /**
     * A null buffer is ignored. Once eight buffers are kept, any further buffer is simply dropped.
     * clear resets position and limit but leaves the old bytes in place.
     */
    public synchronized void release(ByteBuffer buffer) {
        if (buffer != null && free.size() < MAX_KEPT) {
            buffer.clear();
            free.add(buffer);
        }
    }
}
