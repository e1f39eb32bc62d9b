/*
 * Stand-in for the buffer pool of the player library fork (the library is not rebuilt here): the
 * engine stand-in loads no media, so nothing is allocated from it.
 */
package com.obmelia.android.exoplayer.upstream;

public final class BufferPool {

    public BufferPool(int bufferLength) {
    }
}
