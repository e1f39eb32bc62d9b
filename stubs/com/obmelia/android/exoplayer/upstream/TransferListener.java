/*
 * Stand-in for the transfer listener interface of the player library fork (the library is not
 * rebuilt here): the engine stand-in transfers nothing, so no member is called.
 */
package com.obmelia.android.exoplayer.upstream;

public interface TransferListener {
}
