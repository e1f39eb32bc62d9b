/*
 * Stand-in for the load control of the player library fork (the library is not rebuilt here): the
 * engine stand-in loads no media, so it controls nothing.
 */
package com.obmelia.android.exoplayer;

import com.obmelia.android.exoplayer.upstream.BufferPool;

public final class DefaultLoadControl {

    public DefaultLoadControl(BufferPool bufferPool) {
    }
}
