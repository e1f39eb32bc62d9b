/*
 * Holds Reply, the mutable answer ProxyClass fills with the range to fetch before passing it to
 * the request handler, which adds the stream, type and lengths. The outer class has no instances.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import java.io.InputStream;

/**
 * What passes between the proxy and its request handler.
 */
public final class ProxyMessages {

    private ProxyMessages() {
    }

    /**
     * The answer to one segment request. The proxy sets the range asked for; the handler fills
     * in the stream, or leaves it null when it has none to give.
     */
    public static final class Reply {

        /** The bytes the answer carries; -1 if unknown. */
        public long responseLength = -1;

        /** The bytes of the segment itself; -1 if unknown. */
        public long contentLength = -1;

        public boolean fromCache;

        public boolean remote = true;

        public boolean encrypted;

        public boolean useKrypton;

        /** The range of the remote resource to fetch; -1 for all of it. */
        public long rangeStart = -1;

        /**
         * Set together with rangeStart, from the entry's own range and then from the client's
         * Range header.
         */
        public long rangeLength = -1;

        public String contentType;

        public InputStream inputStream;

        public byte[] drmHeader;

        public int drmHeaderLength;

        public byte[] iv;

        public int ivLength;

        /**
         * True only for a start at or after 0 with a positive length, so the default -1 values
         * mean the whole resource.
         */
        public boolean hasRange() {
            return rangeStart >= 0 && rangeLength > 0;
        }
    }
}
