package com.obmelia.drmagent.v2.internal.cache2;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * This class manages preemptive caching & playing for a specified media.
 *
 */
public final class DownloadAndPlayHelper {

    /**
     * Class logging tag.
     */
    private static String logTag = "DownloadAndPlayHelper";

    /**
     * Media instance to be cached.
     */
    private DRMContentImpl content;

    /**
     * Provider of content information and fragment cachers.
     */
    private ContentProvider source;

    /**
     * Passed to the provider both to locate or create the content information and to build the
     * cacher.
     */
    private DownloadOptions options;

    private FragmentCacher cacher;

    private DownloadListener listener;

    /**
     * Indicates whether the download thread should stop its processing or not.
     */
    private volatile boolean running = true;

    /**
     * Holds a reference to the currently running thread, or <code>null</code> if the thread
     * is not currently running.
     */
    private Thread downloadThread;

    /**
     * Indicates whether the current content has been fully cached or not.
     */
    public AtomicBoolean completed = new AtomicBoolean(false);

    /**
     * Number of retries to process before considering that an error has been raised.
     */
    private int maxRetries = 5;

    /**
     * Should content be recached, does not apply if the content is finished.
     */
    private boolean forceRecache = false;

    /**
     * Sets the number of retries to process before considering that an error has been raised.
     *
     * @param maxRetries maximum number of retries.
     */
    public final void setMaxRetries(int maxRetries) {
        // Retries count consecutive failures. With 5, the first four failures re-attempt the same
        // part and the fifth aborts. With 1 or less, the first failure aborts.
        this.maxRetries = maxRetries;
    }

    private int concurrency;

    /**
     * Initializes the caching/playing manager instance.
     *
     * @param content  media to be cached
     */
    public DownloadAndPlayHelper(DRMContentImpl content, ContentProvider source,
                          DownloadOptions options, DownloadListener listener,
                          int concurrency) throws IOException {
        this.content = content;
        this.source = source;
        this.options = options;
        this.concurrency = concurrency;
        // Created once per helper. The base ContentProvider throws UnsupportedOperationException
        // unless a subclass overrides createCacher.
        this.cacher = this.source.createCacher(options);
        this.listener = listener;
    }

    /**
     * Starts the download thread, if already running, nothing happens.
     */
    public final void startDownload() {
        // start downloading
        final CountDownLatch started = new CountDownLatch(1);
        // tolerate duplicates, not much a problem
        completed.set(false);
        // Only one download thread per helper; a later call starts a new one only after the thread
        // has reset this field.
        if (downloadThread == null) {
            AgentUtils.logDebug(logTag, "Not all segments available, activating download process thread");
            // a stop() of an earlier download no longer holds
            running = true;

            downloadThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // load content information
                        CachedContentInfo info = source.findContent(options);
                        if (info == null) {
                            info = source.createContent(options);
                        }
                        // Must be assigned before the latch is released, because callers of stop()
                        // and awaitTermination() rely on it.
                        concurrentDownloader = new ConcurrentDownloader(concurrency);
                        // unblock launcher
                        started.countDown();
                        AgentUtils.logDebug(logTag, "Active download initializing for: " + info.url);
                        // now download baby!
                        if (!info.isComplete()) {
                            // Starts from the size already cached, so progress callbacks report
                            // cumulative totals. It is truncated to int when reported.
                            float totalSize = info.totalSize();
                            // Starts from the count of segments already cached, not from zero.
                            int rCached = info.segmentCount();
                            listener.onDownloadStarted(rCached, info.totalSegments(), (int) totalSize);
                            // Video parts drive the loop. Each audio and subtitle iterator moves
                            // one step per video part, keeping the tracks aligned by position.
                            Iterator<CachedContentInfo.MediaPart> videoIt = info.getVideoTrack().getParts().iterator();
                            List<ListIterator<CachedContentInfo.MediaPart>> altAudio = new ArrayList<ListIterator<CachedContentInfo.MediaPart>>();
                            if (!info.getAudioTracks().isEmpty()) {
                                for (CachedContentInfo.AudioTrackInfo ai : info.getAudioTracks().values()) {
                                    ListIterator<CachedContentInfo.MediaPart> li = ai.getParts().listIterator();
                                    // Tracks without parts are never added, so the loops below
                                    // only see iterators that had at least one part.
                                    if (li.hasNext()) {
                                        altAudio.add(li);
                                    }
                                }
                            }
                            List<ListIterator<CachedContentInfo.MediaPart>> subtitles = new ArrayList<ListIterator<CachedContentInfo.MediaPart>>();
                            if (!info.getSubtitleTracks().isEmpty()) {
                                for (CachedContentInfo.SubtitleTrackInfo st : info.getSubtitleTracks().values()) {
                                    ListIterator<CachedContentInfo.MediaPart> li = st.getParts().listIterator();
                                    if (li.hasNext()) {
                                        subtitles.add(li);
                                    }
                                }
                            }
                            int retries = 0;
                            boolean retryPending = false;
                            // Declared outside the loop so that a retry re-processes the same
                            // part.
                            CachedContentInfo.MediaPart e = null;
                            while ((!Thread.currentThread().isInterrupted())
                                    && running
                                    && (!info.isComplete())
                                    // a failed last part is retried too
                                    && (retryPending || videoIt.hasNext())) {
                                try {
                                    // on retry, re-process the current entry
                                    if (!retryPending) {
                                        // On retry the video iterator is not advanced, so the
                                        // failed part is attempted again.
                                        e = videoIt.next();
                                    }
                                    retryPending = false;
                                    // Each companion track's current part is peeked with next()
                                    // followed by previous(), which leaves the iterator where it
                                    // was.
                                    if (forceRecache) {
                                        // force re-caching of the current entries
                                        CacheManager.storeItem(e);
                                        for (ListIterator<CachedContentInfo.MediaPart> it : altAudio) {
                                            if (!it.hasNext()) {
                                                continue;
                                            }
                                            CachedContentInfo.MediaPart cp = it.next();
                                            CacheManager.storeItem(cp);
                                            it.previous();
                                        }
                                        for (ListIterator<CachedContentInfo.MediaPart> it : subtitles) {
                                            if (!it.hasNext()) {
                                                continue;
                                            }
                                            CachedContentInfo.MediaPart cp = it.next();
                                            CacheManager.storeItem(cp);
                                            it.previous();
                                        }
                                    }
                                    // The part is already cached. Companion tracks are stepped
                                    // past it, and exhausted ones are dropped. The continue skips
                                    // the retry reset below.
                                    if (e.done) {
                                        // cache complete for files
                                        for (Iterator<ListIterator<CachedContentInfo.MediaPart>> it = altAudio.iterator(); it.hasNext(); ) {
                                            Iterator<CachedContentInfo.MediaPart> it2 = it.next();
                                            if (!it2.hasNext()) {
                                                it.remove();
                                            } else {
                                                it2.next();
                                            }
                                        }
                                        for (Iterator<ListIterator<CachedContentInfo.MediaPart>> it = subtitles.iterator(); it.hasNext(); ) {
                                            Iterator<CachedContentInfo.MediaPart> it2 = it.next();
                                            if (!it2.hasNext()) {
                                                it.remove();
                                            } else {
                                                it2.next();
                                            }
                                        }
                                        continue;
                                    }
                                    // check if we can download, protects against concurrent downloading from multiple threads
                                    if (CacheManager.markDownloadStarted(e.cacheKey)) {
                                        try {
                                            long dlStart = System.currentTimeMillis();
                                            QOSInfo.MediaFragment qosInfo = new QOSInfo.MediaFragment();
                                            // e.info must be a VideoPart. Otherwise the
                                            // ClassCastException is caught below and counted as a
                                            // retry.
                                            qosInfo.mBitrate = ((CachedContentInfo.VideoPart) e.info).getVideoInfo().mBitRate;
                                            qosInfo.mForCache = true;
                                            qosInfo.mIndex = e.index;
                                            // cacheEntry only queues the downloads. The same
                                            // qosInfo is shared by every track of this index.
                                            cacheEntry(e, qosInfo);
                                            // cacheEntry marked the part done on submission. It is
                                            // reset so the part only counts as done after
                                            // awaitAll() succeeds.
                                            e.done = false;
                                            checkInterrupted();
                                            // cache alternate audio tracks, if any
                                            for (ListIterator<CachedContentInfo.MediaPart> it : altAudio) {
                                                if (it.hasNext()) {
                                                    CachedContentInfo.MediaPart mpd = it.next();
                                                    cacheEntry(mpd, qosInfo);
                                                    it.previous();
                                                }
                                                checkInterrupted();
                                            }
                                            checkInterrupted();
                                            // cache subtitle tracks, if any
                                            for (ListIterator<CachedContentInfo.MediaPart> it : subtitles) {
                                                if (it.hasNext()) {
                                                    CachedContentInfo.MediaPart mpd = it.next();
                                                    cacheEntry(mpd, qosInfo);
                                                    it.previous();
                                                }
                                                checkInterrupted();
                                            }
                                            checkInterrupted();
                                            // Throws the first failed download. This leads to the
                                            // catch blocks below and a retry of the same index.
                                            concurrentDownloader.awaitAll();
                                            // cache complete for files: the companion parts are
                                            // marked cached too, or the content never completes
                                            for (Iterator<ListIterator<CachedContentInfo.MediaPart>> it = altAudio.iterator(); it.hasNext(); ) {
                                                Iterator<CachedContentInfo.MediaPart> it2 = it.next();
                                                if (!it2.hasNext()) {
                                                    it.remove();
                                                } else {
                                                    CacheManager.validateMediaPart(it2.next());
                                                }
                                            }
                                            for (Iterator<ListIterator<CachedContentInfo.MediaPart>> it = subtitles.iterator(); it.hasNext(); ) {
                                                Iterator<CachedContentInfo.MediaPart> it2 = it.next();
                                                if (!it2.hasNext()) {
                                                    it.remove();
                                                } else {
                                                    CacheManager.validateMediaPart(it2.next());
                                                }
                                            }
                                            long dlStop = System.currentTimeMillis();
                                            // Covers the time from queueing the first target until
                                            // every track of this index finished.
                                            qosInfo.mDuration = dlStop - dlStart;
                                            content.addMediaFragment(qosInfo);
                                            e.done = true;
                                            // Runs after e.done is set; marks the part cached once
                                            // all its targets load.
                                            CacheManager.validateMediaPart(e);
                                            // the stored info follows the download
                                            CacheManager.storeItem(info);
                                            rCached++;
                                            // notify download progress
                                            totalSize += e.size;
                                            listener.onSegmentCached(e.index, rCached, info.totalSegments(), (int) totalSize);
                                        } finally {
                                            // Always releases the key. cancelAll() discards
                                            // downloads still queued after a failure, and has no
                                            // effect after a successful awaitAll().
                                            CacheManager.markDownloadFinished(e.cacheKey);
                                            concurrentDownloader.cancelAll();
                                        }
                                    } else {
                                        // Another thread (the proxy) fetches the part and does
                                        // not cache it: the part is taken again once it is done,
                                        // with the companion tracks still in step.
                                        retryPending = true;
                                        Thread.sleep(100);
                                    }
                                    // download complete, check before next iteration
                                    if (info.isComplete()) {
                                        AgentUtils.logDebug(logTag, "All entries cached for %s - exiting loop", info.url);
                                        // no segments pending, ensure completed boolean is simply set to true
                                        // notify download progress
                                        if ((!completed.getAndSet(true))
                                                && (listener != null)) {
                                            listener.onDownloadCompleted(info.totalSegments(), (int) totalSize);
                                        }
                                    } else if (!running) {
                                        AgentUtils.logDebug(logTag, "Shutdown requested, exiting loop");
                                    } else {
                                        // Reached after a part has been handled without an
                                        // exception, so only consecutive failures accumulate
                                        // toward maxRetries.
                                        retries = 0;
                                    }
                                } catch (InterruptedException ie) {
                                    // Not counted as a retry, and retryPending stays false. The
                                    // loop ends when stop() has cleared running or the interrupt
                                    // flag is still set.
                                    AgentUtils.logWarning(logTag, "Interrupted while waiting: " + ie.getMessage());
                                } catch (DRMAgentException de) { // download error, log error and continue
                                    AgentUtils.logError(logTag, "DRM Exception occurred while caching: " + de.getDRMError(), de);
                                    retries++;
                                    if (retries < maxRetries) {
                                        AgentUtils.logError(logTag, "Max retries not reached (" + retries + "/" + maxRetries + "), will re-attempt cache retrieval");
                                        retryPending = true;
                                    } else {
                                        AgentUtils.logError(logTag, "Max retries reached, will abort cache retrieval");
                                        // A null error code is reported as
                                        // CACHE_CONTENT_RETRIEVAL_ERROR.
                                        listener.onDownloadError((de.getDRMError() == null ? DRMError.CACHE_CONTENT_RETRIEVAL_ERROR : de.getDRMError()));
                                        // Gives up on the content; onDownloadStopped is still sent
                                        // after the loop.
                                        break;
                                    }
                                } catch (Exception ex) {
                                    AgentUtils.logError(logTag, "Error occurred while caching: " + ex.getMessage(), ex);
                                    retries++;
                                    if (retries < maxRetries) {
                                        AgentUtils.logError(logTag, "Max retries not reached (" + retries + "/" + maxRetries + "), will re-attempt cache retrieval");
                                        retryPending = true;
                                    } else {
                                        AgentUtils.logError(logTag, "Max retries reached, will abort cache retrieval");
                                        listener.onDownloadError(DRMError.CACHE_CONTENT_RETRIEVAL_ERROR);
                                        break;
                                    }
                                }
                            }

                            // notify download progress
                            if (listener != null) {
                                // Sent on every exit from the loop: completion, stop, interrupt or
                                // exhausted retries.
                                listener.onDownloadStopped(rCached, info.totalSegments(), (int) totalSize);
                            }
                            // The pool's threads end with the download thread.
                            concurrentDownloader.executor.shutdown();
                            // Clearing the field allows a later startDownload() to launch a new
                            // thread.
                            downloadThread = null;
                            AgentUtils.logDebug(logTag, "Download thread completed");
                        } else {
                            AgentUtils.logInfo(logTag, "Content is completely cached, no download started.");
                            // content fully cached, mark it as completed
                            // and raise the download complete notification once
                            if ((!completed.getAndSet(true))
                                    && (listener != null)) {
                                listener.onDownloadCompleted(info.totalSegments(), (int) info.totalSize());
                            }
                            concurrentDownloader.executor.shutdown();
                            downloadThread = null;
                        }
                    } catch (Throwable e) {
                        // Also catches failures while loading or creating content information.
                        // Those are reported as CACHE_CONSISTENCY_ERROR.
                        AgentUtils.logError(logTag, "Error loading cache information: " + e.getMessage(), e);
                        if (concurrentDownloader != null) {
                            concurrentDownloader.executor.shutdown();
                        }
                        downloadThread = null;
                        if (listener != null) {
                            // notify
                            listener.onDownloadError(DRMError.CACHE_CONSISTENCY_ERROR);
                        }
                        // a failure before the start signal must still unblock the launcher
                        started.countDown();
                    }
                }
            }, "ACME/DownloadAndPlayThread");

            // launch download thread
            downloadThread.start();

            // wait until startup completed
            try {
                // Blocks the caller until the download thread has created concurrentDownloader.
                started.await();
            } catch (InterruptedException ignore) {
                AgentUtils.logError(logTag, "Error while waiting for download thread to be started");
            }
        }
    }

    ConcurrentDownloader concurrentDownloader;

    /**
     * Submits one task per target and returns without waiting, so the tasks run concurrently.
     * e.done is set at submission, not at completion.
     */
    private void cacheEntry(CachedContentInfo.MediaPart e, QOSInfo.MediaFragment mediaFragment) throws InterruptedException, IOException {
        for (CachedContentInfo.MediaTarget mpd : e.targets) {
            concurrentDownloader.submit(cacher, content, mpd, mediaFragment);
            checkInterrupted();
        }
        e.done = true;
    }

    /**
     * Uses isInterrupted(), which leaves the flag set, so later checks and the loop condition
     * still see it.
     */
    private static void checkInterrupted() throws InterruptedException {
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException("Interrupt detected, will throw exception as expected");
        }
    }

    /**
     * Allows forcing the downloader thread to stop processing.
     */
    public final void stop() {
        DRMAgentNativeBridge.disableHTTPCachingForThread();
        // Cleared before interrupting so the loop exits even if a caught InterruptedException has
        // already cleared the interrupt flag.
        running = false;
        Thread t = downloadThread;
        if (t != null) {
            AgentUtils.logDebug(logTag, "Stopping download thread ...");
            t.interrupt();
        }
    }

    /**
     * Waits for the download thread to terminate and releases the resources.
     */
    public final void awaitTermination() {
        // Polls every 150 ms until the download thread has ended. Interrupts of the waiting
        // thread are ignored.
        Thread t = downloadThread;
        if (t != null) {
            // wait for termination, otherwise inconsistent data might be cached
            while (t.isAlive()) {
                AgentUtils.logDebug(logTag, "Waiting for download thread to die ...");
                try {
                    Thread.sleep(150);
                } catch (InterruptedException ignore) {
                }
            }
            // nullify
            downloadThread = null;
        }
        // Called only after the download thread has ended, so no further tasks are submitted.
        // shutdown() does not wait for running tasks.
        if (concurrentDownloader != null) {
            concurrentDownloader.executor.shutdown();
            concurrentDownloader = null;
        }
        content = null;
    }

    /**
     * Invoked on the downloader's pool threads, possibly for several targets of the same part at
     * once.
     */
    public interface FragmentCacher {

        /**
         * Caches the content of the provided target.
         * 
         * @param target target to cache
         * @param info QoS information of the fragment
         * @throws InterruptedException if the caching is stopped
         * @throws IOException if the caching failed
         */
        public void cacheFragment(CachedContentInfo.MediaTarget target, QOSInfo.MediaFragment info) throws InterruptedException, IOException;

    }
}
