/*
 * Stand-in for the HTTP data source interface of the player library fork (the library is not
 * rebuilt here): the engine stand-in reads no media through it, so no member is called.
 */
package com.obmelia.android.exoplayer.upstream;

public interface HttpDataSource {
}
