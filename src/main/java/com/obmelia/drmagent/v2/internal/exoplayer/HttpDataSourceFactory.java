/*
 * Yields HttpDataSource instances on demand for the renderer builders.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.android.exoplayer.upstream.HttpDataSource;

public interface HttpDataSourceFactory {

    public HttpDataSource create();
}
