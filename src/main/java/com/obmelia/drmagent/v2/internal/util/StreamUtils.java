/*
 * Copies one stream into another through a buffer, optionally stopping after a byte limit.
 */
package com.obmelia.drmagent.v2.internal.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public final class StreamUtils {

    private StreamUtils() {
    }

    /**
     * Copies until the end of the input, or until maxBytes have been copied.
     *
     * @param maxBytes the most to copy; 0 copies everything
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out, int maxBytes, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        long total = 0;
        while (maxBytes == 0 || total < maxBytes) {
            // Each read asks for at most what is left. With maxBytes 10000 and a 4096 buffer, the
            // reads ask for 4096, 4096 and 1808.
            int want = maxBytes == 0 ? buffer.length : (int) Math.min(buffer.length, maxBytes - total);
            int n = in.read(buffer, 0, want);
            // End of input ends the copy early, so the result can be below maxBytes.
            if (n == -1) {
                break;
            }
            out.write(buffer, 0, n);
            total += n;
        }
        return total;
    }
}
