/*
 * Refuses CFF and PIFF downloads at construction: the only constructor always throws
 * DRMAgentException with NOT_SUPPORTED, so no instance ever exists to create content.
 */
package com.obmelia.drmagent.v2.internal.cache2.mp4;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.cache2.DownloadSource;

/**
 * Stand-in: the download source of CFF and PIFF contents, whose MP4 manifest parser the agent
 * lacks. It reports the format as not supported.
 */
public class CffDownloadSource extends DownloadSource {

    public CffDownloadSource() {
        throw new DRMAgentException("CFF/PIFF download is not supported", DRMError.NOT_SUPPORTED);
    }
}
