package com.obmelia.drmagent.v2.internal.cache2;

import com.obmelia.drmagent.v2.DRMError;

/**
 * Listener interface for download notifications
 */
public interface DownloadListener {

    /**
     * Triggered when the download starts
     */
    public void onDownloadStarted(int cachedSegments, int totalSegments, int cachedSize);

    /**
     * Triggered when a segment has been downloaded
     */
    public void onSegmentCached(int segmentIndex, int cachedSegments, int totalSegments, int cachedSize);

    /**
     * Triggered when the download has completed
     */
    public void onDownloadCompleted(int totalSegments, int cachedSize);

    /**
     * Triggered when a download failure occurs
     *
     * @param error
     *            Error that occurred attempting download
     */
    public void onDownloadError(DRMError error);

    /**
     * Triggered when the download thread stops, whatever the reason
     */
    public void onDownloadStopped(int cachedSegments, int totalSegments, int cachedSize);

}
