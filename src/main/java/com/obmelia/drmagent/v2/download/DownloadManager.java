/*
 * Defines the cache's operations: start and cancel downloads of download-and-play contents, list
 * what is downloading or cached, and clear one content's data. The content itself drives its
 * download. Its request picks what to fetch, and its DownloadEventListener hears started, then
 * segmentDownloaded for each segment, then complete or error.
 */
package com.obmelia.drmagent.v2.download;

import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMCacheState;
import com.obmelia.drmagent.v2.DRMCacheStatus;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/**
 * Downloads contents into the agent's cache, and answers what the cache holds. A content is
 * downloaded as its download-and-play request asks.
 */
public interface DownloadManager {

    /**
     * Opens a download-and-play content and starts its download; its progress is told to the
     * content's {@link DownloadEventListener}.
     *
     * @return the content's download-and-play identifier
     */
    UUID download(DRMContent content);

    /**
     * Stops a download and waits for it to end.
     *
     * @return false when no download has that identifier
     */
    boolean cancelDownload(UUID id);

    /**
     * @return how many downloads were stopped
     */
    int cancelAllPendingDownloads();

    /**
     * Returns the contents whose download is still running.
     */
    List<DRMContent> retrieveDownloadingDRMContent();

    List<DRMCacheInfo> retrieveDRMCacheInfo();

    DRMCacheStatus retrieveDRMCacheStatus();

    /**
     * Returns NONE, PARTIAL or COMPLETE for the content at that URI.
     */
    DRMCacheState isCached(URI contentUri);

    /**
     * @return false when nothing of the content is cached
     */
    boolean clearCachedData(URI contentUri);

    /**
     * Progress of a content's download. Sizes are the bytes cached so far.
     */
    interface DownloadEventListener {

        /**
         * Called when the download fails, with the error's code.
         */
        void error(DRMContent content, DRMError error);

        void started(DRMContent content, int cachedSegments, int totalSegments, int cachedSize);

        /**
         * @param segmentIndex the sequence number of the segment just cached
         */
        void segmentDownloaded(DRMContent content, int cachedSegments, int totalSegments, int cachedSize, int segmentIndex);

        void complete(DRMContent content, int totalSegments, int cachedSize);

        /** Told last, whether the download completed, was stopped or failed. */
        void stopped(DRMContent content, int cachedSegments, int totalSegments, int cachedSize);
    }
}
