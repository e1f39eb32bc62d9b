package com.obmelia.drmagent.v2.internal.cache2;

import com.obmelia.drmagent.v2.DRMError;

/**
 * Listener interface for download notifications
 */
public interface DownloadListener {

    /**
     * Progress notification
     */
    public void onProgress(int downloaded, int failed);

    /**
     * Triggered when a download failure occurs
     *
     * @param error
     *            Error that occurred attempting download
     */
    public void onError(DRMError error);

    /**
     * Triggered when the download has completed
     */
    public void onComplete(int downloaded, int failed, int total);

    /**
     * Triggered when the download starts
     */
    public void onStarted(int downloaded, int failed, int total, int size);

    /**
     * Triggered when a segment has been downloaded
     */
    public void onSegmentDownloaded(int segmentIndex, int segmentSize, int segmentPart);

}
