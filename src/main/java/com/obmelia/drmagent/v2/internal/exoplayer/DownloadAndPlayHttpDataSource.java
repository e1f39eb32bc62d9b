/*
 * An HttpDataSource for contents played while they download. It is built from the content, a user
 * agent, a bandwidth meter, and connect and read timeouts in milliseconds, and it declares no
 * fields or methods of its own.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;

/**
 * The data source of a content played while it is downloaded. The player library's engine reads
 * no media here, so nothing is read through it.
 */
public final class DownloadAndPlayHttpDataSource implements HttpDataSource {

    public DownloadAndPlayHttpDataSource(DRMContentImpl content, String userAgent,
                                         DefaultBandwidthMeter bandwidthMeter, int connectTimeoutMs,
                                         int readTimeoutMs) {
    }
}
