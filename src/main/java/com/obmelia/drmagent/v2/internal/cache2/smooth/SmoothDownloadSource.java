/*
 * Refuses Smooth Streaming downloads at construction: the only constructor always throws
 * DRMAgentException with NOT_SUPPORTED, so no instance exists to build content from a manifest.
 */
package com.obmelia.drmagent.v2.internal.cache2.smooth;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.cache2.DownloadSource;

/**
 * Stand-in: the download source of Smooth Streaming contents, whose manifest parser the agent
 * lacks. It reports the format as not supported.
 */
public class SmoothDownloadSource extends DownloadSource {

    public SmoothDownloadSource() {
        throw new DRMAgentException("Smooth Streaming download is not supported", DRMError.NOT_SUPPORTED);
    }
}
