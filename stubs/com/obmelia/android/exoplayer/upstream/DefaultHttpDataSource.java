/*
 * Stand-in for the HTTP data source of the player library fork (the library is not rebuilt here):
 * the engine stand-in reads no media through it.
 */
package com.obmelia.android.exoplayer.upstream;

import com.obmelia.android.exoplayer.util.Predicate;

public final class DefaultHttpDataSource implements HttpDataSource {

    public DefaultHttpDataSource(String userAgent, Predicate<String> contentTypePredicate,
            TransferListener listener) {
    }
}
