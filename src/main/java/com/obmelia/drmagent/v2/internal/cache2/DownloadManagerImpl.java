/*
 * Registers download-and-play tasks in a map keyed by a random UUID, then starts, cancels or shuts
 * them down, and answers cache queries through CacheManager. downloadAndPlay picks a download
 * source and task by content format, wraps them in a DownloadAndPlayHelper and registers it
 * without starting it; startDownload(uuid) must follow, once per id. download() swaps in a
 * listener that drops entries when a download ends, opens the content on a worker thread and
 * blocks until the open succeeds or fails. The map and the shutdown flag are shared by all callers
 * and guarded by one reentrant lock; after shutdown() almost every public call throws
 * IllegalStateException.
 */
package com.obmelia.drmagent.v2.internal.cache2;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMCacheState;
import com.obmelia.drmagent.v2.DRMCacheStatus;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.cache.CacheIndex;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.hls.MediaPlaylist;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeSettings;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothTrackSelector;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Exchanger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple {@link DownloadManager} implementation that is merely a passthrough for its {@link DRMContent} specific tasks/implementations
 */
public final class DownloadManagerImpl implements DownloadManager {

    /**
     * Set once by shutdown() and never cleared; checkNotShutdown reads it to refuse work
     * afterwards.
     */
    private boolean shutdown;
    /**
     * Stays null until the first downloadAndPlay registers an entry; entries leave through
     * cancelDownload, cancelPendingDownloads and the listener wrapper installed by download().
     */
    private Map<UUID, DownloadEntry> downloads;
    /**
     * Reentrancy matters: shutdown() holds this lock while calling cancelPendingDownloads, which
     * locks it again.
     */
    private Lock lock;

    public DownloadManagerImpl() {
        this.lock = new ReentrantLock();
        this.shutdown = false;
    }

    /**
     * Prepares but does not start a download; the returned id must be passed to startDownload.
     * Content whose original URI matches any registered entry, started or not, is refused with
     * INVALID_STATE. Any failure that is not already a DRMAgentException is wrapped as
     * GENERAL_DRM_ERROR.
     */
    public final UUID downloadAndPlay(DRMContent.DownloadAndPlayRequest request, DRMContentImpl content, DownloadListener listener) {

        // Validate parameters
        AgentUtils.checkParameter("downloadAndPlayRequest", request);
        AgentUtils.checkParameter("nativeDownloadNotificationListener", listener);
        AgentUtils.checkParameter("drmContent", content);
        // Rejects content that is not download-and-play and any format other than HLS, Smooth, CFF
        // or PIFF, before any work is done.
        validateDownloadAndPlay(content);
        checkNotShutdown();

        // If content to download is already being downloaded as part of an existing task,
        // we will throw an error stating so
        if (isActivelyDownloading(content.getOriginalContentURI())) {
            throw new DRMAgentException("Content located at " + content.getOriginalContentURI()
                    + " is being actively downloaded, make sure you cancel the download first",
                    DRMError.INVALID_STATE);
        }

        try {

            // Create options based on request properties
            DownloadOptions options = new DownloadOptions();
            // The track lists are assigned by reference, so the options share the request's lists
            // rather than copying them.
            options.videoQualityLevel = request.mVideoQualityLevel;
            options.audioTracks = request.mAudioTracks;
            options.subtitleTracks = request.mSubtitleTracks;

            DownloadSource source;
            // Each format's task class is assigned here, so every task is itself a DownloadOptions
            // built from the options above.
            DownloadOptions task;
            DRMContentFormat format = content.getDRMContentFormat();

            switch (format) {

                case HTTP_LIVE_STREAMING:
                    // HttpLiveStreaming
                    source = new com.obmelia.drmagent.v2.internal.cache2.hls.HlsDownloadSource();
                    MediaPlaylist playlist = content.getMediaPlaylist();
                    task = new com.obmelia.drmagent.v2.internal.cache2.hls.HlsDownloadTask(options, playlist);
                    break;

                case SMOOTH_STREAMING:
                    // SmoothStreaming
                    source = new com.obmelia.drmagent.v2.internal.cache2.smooth.SmoothDownloadSource();
                    SmoothManifest smoothManifest = content.getSmoothManifest();
                    task = new com.obmelia.drmagent.v2.internal.cache2.smooth.SmoothDownloadTask(options, smoothManifest);
                    Integer requestedBitrate = (Integer) NativeSettings.get(NativeSettings.SmoothSettings.SELECTED_BITRATE);

                    // Setup track selection
                    boolean useAudioTrack = smoothManifest.isAudioOnly() || request.mVideoQualityLevel == DRMContent.AUDIO_ONLY_VIDEO_QUALITY_LEVEL;
                    // The audio track is used when the manifest has no video or the request asks
                    // for the audio-only quality level; otherwise the video track.
                    // SmoothTrackSelector then picks the selection from that track using the
                    // configured bitrate.
                    SmoothManifest.Track track = useAudioTrack ? smoothManifest.getAudioTrack() : smoothManifest.getVideoTrack();

                    ((com.obmelia.drmagent.v2.internal.cache2.smooth.SmoothDownloadTask)task).selection = SmoothTrackSelector.select(track, requestedBitrate);
                    break;

                // CFF and PIFF both go through the MP4 source and task.
                case CFF:
                case PIFF:
                    // MP4
                    source = new com.obmelia.drmagent.v2.internal.cache2.mp4.CffDownloadSource();
                    MP4Manifest mp4Manifest = content.getMP4Manifest();
                    task = new com.obmelia.drmagent.v2.internal.cache2.mp4.CffDownloadTask(options, mp4Manifest);
                    break;
                // validateDownloadAndPlay already refused other formats, so this branch only keeps
                // the switch complete.
                default:
                    throw new DRMAgentException("Unsupported DRM content format: " + format, DRMError.NOT_SUPPORTED);
            }

            // Modify based on settings
            int concurrency = (Integer) NativeSettings.get(NativeSettings.CacheSettings.DownloadSettings.CONCURRENCY);
            boolean forceRecache = (Boolean) NativeSettings.get(NativeSettings.CacheSettings.DownloadSettings.FORCE_RECACHE);

            // Prepare helper
            DownloadAndPlayHelper downloadAndPlayHelper = new DownloadAndPlayHelper(content, source, task, listener, concurrency);
            // The settings values are unboxed by cast, so a missing value raises
            // NullPointerException, which the catch below turns into GENERAL_DRM_ERROR.
            downloadAndPlayHelper.setMaxRetries((Integer)NativeSettings.get(NativeSettings.CacheSettings.DownloadSettings.MAX_RETRIES));

            // Register entry
            UUID uuid = UUID.randomUUID();
            DownloadEntry entry = new DownloadEntry();
            entry.task = downloadAndPlayHelper;
            entry.id = uuid;
            entry.content = content;
            // A cheap early check; it is repeated under the lock because shutdown may happen in
            // between.
            checkNotShutdown();

            lock.lock();
            try {
                // shutdown() sets the flag while holding this lock, so checking here ensures no
                // entry is added after shutdown has cancelled the pending ones.
                checkNotShutdown();
                if (downloads == null) {
                    // concurrent: the download event listener of download() removes entries
                    // from download threads, without the lock
                    downloads = new ConcurrentHashMap<UUID, DownloadEntry>();
                }
                // The entry's started flag defaults to false until startDownload runs it.
                downloads.put(uuid, entry);
            } finally {
                lock.unlock();
            }

            return uuid;
        } catch (DRMAgentException e) {
            // DRMAgentException passes through with its error code intact; an
            // IllegalStateException from checkNotShutdown inside the try is wrapped by the next
            // catch like any other exception.
            throw e;
        } catch (Exception e) {

            // Anything else is wrapped into a general DRM error
            throw new DRMAgentException(e.getMessage(), DRMError.GENERAL_DRM_ERROR, e);
        }
    }

    /**
     * Starts a prepared task exactly once. Holding the lock means two concurrent calls for the
     * same id cannot both launch it; an unknown id or a second start throws
     * IllegalArgumentException.
     */
    public final void startDownload(UUID uuid) {

        AgentUtils.checkParameter("uuid", uuid);

        lock.lock();
        try {

            checkNotShutdown();

            // Lookup task and if found, start it
            if (downloads == null || downloads.isEmpty()) {
                throw new IllegalArgumentException("No prepared downloads found for " + uuid);
            } else {
                DownloadEntry downloadEntry = downloads.get(uuid);
                if (downloadEntry == null) {
                    throw new IllegalArgumentException("No prepared downloads found for " + uuid);
                } else {
                    if (downloadEntry.started) {
                        throw new IllegalArgumentException("Download already initiated for " + uuid);
                    } else {
                        downloadEntry.task.startDownload();
                        // Set only after the helper's startDownload returns, so if that call
                        // throws, the flag stays false and a later call may try again.
                        downloadEntry.started = true;
                    }
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns false for an unknown id and true once the task has been stopped and removed, and its
     * content released.
     */
    @Override
    public final boolean cancelDownload(UUID uuid) {
        // The lock is held while waiting for the task to end, so other manager calls block until
        // the cancelled task terminates.
        AgentUtils.checkParameter("uuid", uuid);

        lock.lock();

        try {
            checkNotShutdown();

            if (downloads == null || !downloads.containsKey(uuid)) {
                return false;
            } else {

                // Lookup and remove, cancel, and release
                DownloadEntry entry = downloads.remove(uuid);
                // Stop, then wait for termination, and only then release the content, so the task
                // is finished before its content is released.
                entry.task.stop();
                entry.task.awaitTermination();
                entry.content.release();
                // Clearing the references lets the helper and content be collected even if the
                // entry object lingers.
                entry.task = null;
                entry.content = null;
            }
        } finally {
            lock.unlock();
        }

        return true;
    }

    /**
     * Cancels all pending downloads while holding the lock
     * @param shutdown whether this method is being called in the context of a manager shutdown
     * @return number of downloads that were cancelled and removed
     */
    private int cancelPendingDownloads(boolean shutdown) {

        // Stops, awaits and releases every registered entry, started or not, and counts them; for
        // example three entries give 3, and an empty or never-created map gives 0.
        int count = 0;
        lock.lock();
        try {
            // During shutdown the flag is already true, so the check would throw; it is skipped
            // for that caller only.
            if (!shutdown) {
                checkNotShutdown();
            }

            if (downloads == null || downloads.isEmpty()) {
                AgentUtils.logDebug(DownloadManager.class.getSimpleName(), "No downloads to cancel");
            } else {

                AgentUtils.logDebug(DownloadManager.class.getSimpleName(), "Cancelling all pending downloads");

                // The live map is emptied first and the loop runs over the copy, so removals made
                // by download threads on the concurrent map cannot disturb the iteration.
                Map<UUID, DownloadEntry> copy = new HashMap<UUID, DownloadEntry>(downloads);
                downloads.clear();

                Collection<DownloadEntry> values = copy.values();
                for (DownloadEntry value : values) {
                    value.task.stop();
                    value.task.awaitTermination();
                    value.content.release();
                    value.task = null;
                    value.content = null;
                    ++count;
                }

                copy.clear();
            }

            return count;
        } finally {
            lock.unlock();
        }
    }

    @Override
    public final int cancelAllPendingDownloads() {
        // Checked outside the lock for a fast failure; cancelPendingDownloads(false) checks again
        // under the lock.
        checkNotShutdown();
        return cancelPendingDownloads(false);
    }

    @Override
    public final List<DRMContent> retrieveDownloadingDRMContent() {
        checkNotShutdown();
        lock.lock();
        try {

            checkNotShutdown();

            if (downloads == null) {
                return Collections.emptyList();
            }

            List<DRMContent> content = new ArrayList<DRMContent>();
            for (DownloadEntry entry : downloads.values()) {
                content.add(entry.content);
            }

            return content;

        } finally {
            lock.unlock();
        }
    }

    @Override
    public final List<DRMCacheInfo> retrieveDRMCacheInfo() {
        checkNotShutdown();
        try {

            checkNotShutdown();

            // Load index
            CacheIndex index = CacheManager.loadIndex();

            // Prepare stuff
            List<DRMCacheInfo> info = new ArrayList<DRMCacheInfo>();

            // No index means nothing is cached
            if (index != null && index.keys != null) {
                // Iterates over a copy of the index keys; keys that are not cached or that yield
                // no info are skipped.
                for (String key : new ArrayList<String>(index.keys)) {
                    if (CacheManager.isCached(key)) {
                        DRMCacheInfo cacheInfo = CacheManager.getCacheInfo(key);
                        if (cacheInfo != null) {
                            info.add(cacheInfo);
                        }
                    }
                }
            }

            // Return
            return info;
        } catch (Exception e) {

            // Unable to load cache data
            AgentUtils.logError("DownloadManager", "Error loading cache index data: " + e.getMessage(), e);
            throw new DRMAgentException("Error loading cache index data: " + e.getMessage(), DRMError.INVALID_STATE, e);
        }
    }

    @Override
    public final DRMCacheStatus retrieveDRMCacheStatus() {

        checkNotShutdown();
        checkNotShutdown();

        // Load index
        CacheIndex index = CacheManager.loadIndex();

        // Prepare stuff
        long cacheSizeBytes = 0;
        int cacheItemCount = 0;

        // If we got no index, we got nothing
        if (index == null) {

            // Return empty status (nothing is cached)
            return new DRMCacheStatus(0L, 0);
        } else {

            // Sum up the size of every cached entry
            for (String key : index.keys) {
                if (CacheManager.isCached(key)) {

                    // Size
                    long size = CacheManager.calculateSize(key);
                    cacheSizeBytes += size;
                    ++cacheItemCount;
                }
            }

            // Return status
            return new DRMCacheStatus(cacheSizeBytes, cacheItemCount);
        }
    }

    @Override
    public final DRMCacheState isCached(URI uri) {

        AgentUtils.checkParameter("uri", uri);
        checkNotShutdown();
        checkNotShutdown();

        // Generate content key
        String contentKey = CacheManager.cacheKey(uri.toString());

        // Check whether cached
        boolean cached = CacheManager.isCached(contentKey);

        // Return state
        return !cached ? DRMCacheState.NONE : CacheManager.loadContentInfo(contentKey).isComplete() ?
                DRMCacheState.COMPLETE : DRMCacheState.PARTIAL;
    }

    /**
     * Called by the public methods, often both before and under the lock.
     */
    private void checkNotShutdown() {
        if (shutdown) {
            throw new IllegalStateException("Download manager is shutdown which usually hints at DRMAgent also being released.  Please check for possible threading issues");
        }
    }

    @Override
    public final boolean clearCachedData(URI uri) {
        AgentUtils.checkParameter("uri", uri);

        // Cannot clear anything if it's being actively downloaded
        if (isActivelyDownloading(uri)) {
            throw new DRMAgentException("Content located at " + uri
                    + " is being actively downloaded, make sure you cancel the download for the URL first",
                    DRMError.INVALID_STATE);
        }

        // Generate cache key
        String key = CacheManager.cacheKey(uri.toString());
        boolean cleared = false;

        // Attempt to clear
        if (CacheManager.isCached(key)) {
            try {
                // Called whatever the content format; a failure here is only logged, and the
                // cached item is still deleted below.
                com.obmelia.drmagent.v2.internal.cache2.hls.HlsDownloadSource.deletePlaylists(uri.toURL());
            } catch (Exception e) {
                AgentUtils.logError("DownloadManager", "Could not delete the kept playlists of " + uri + ": " + e.getMessage(), e);
            }
            CacheManager.deleteItem(key);
            cleared = true;
        }

        return cleared;
    }

    /**
     * Any registered entry counts here, including one prepared but never started; the comparison
     * uses the content's original URI.
     */
    private boolean isActivelyDownloading(URI uri) {
        boolean activelyDownloading = false;
        lock.lock();
        try {
            checkNotShutdown();

            if (downloads != null) {
                for (DownloadEntry entry : downloads.values()) {
                    if (uri.equals(entry.content.getOriginalContentURI())) {
                        activelyDownloading = true;
                        break;
                    }
                }
            } else {
                activelyDownloading = false;
            }
        } finally {
            lock.unlock();
        }

        return activelyDownloading;
    }

    @Override
    public final UUID download(final DRMContent content) {

        // Validate runtime state
        validateDownloadAndPlay(content);
        checkNotShutdown();

        // Validate state for download
        switch (content.getDRMContentState()) {
            // Only these two states are refused; any other state falls through the switch without
            // a default.
            case DOWNLOADING:
            case OPEN_AND_DOWNLOADING:
                throw new DRMAgentException("Content located at " + content.getOriginalContentURI()
                        + " is already being actively downloaded, make sure you cancel the download first",
                        DRMError.INVALID_STATE);
        }

        // Wrap the content's event listener so finished downloads are removed from our downloads
        final DownloadEventListener previous = content.getDownloadEventListener();
        // The wrapper forwards each event to the previous listener, which may be null. error,
        // complete and stopped first remove the entry keyed by the content's download-and-play
        // identifier (the content's open() registers it through downloadAndPlay); started and
        // segmentDownloaded only forward.
        content.setDownloadEventListener(new DownloadEventListener() {
            @Override
            public void error(DRMContent content, DRMError error) {
                AgentUtils.logDebug(DownloadManager.class.getSimpleName(), "Error signaled, will propagate: " + previous + " : " + error);

                // Completed - remove from downloads, before the listener hears of it
                downloads.remove(content.getDownloadAndPlayIdentifier());

                // The previous listener is optional, so each forward is guarded.
                if (previous != null) {
                    previous.error(content, error);
                }
            }

            @Override
            public void started(DRMContent content, int segmentIndex, int totalSegments, int cacheItemCount) {
                AgentUtils.logDebug(DownloadManager.class.getSimpleName(), "Download start signaled, will propagate: " + previous);

                if (previous != null) {
                    previous.started(content, segmentIndex, totalSegments, cacheItemCount);
                }
            }

            @Override
            public void segmentDownloaded(DRMContent content, int segmentIndex, int totalSegments, int cacheItemCount, int chunkedSegmentIndex) {
                AgentUtils.logDebug(DownloadManager.class.getSimpleName(), "Segment downloaded signaled, will propagate: " + previous);

                if (previous != null) {
                    previous.segmentDownloaded(content, segmentIndex, totalSegments, cacheItemCount, chunkedSegmentIndex);
                }
            }

            @Override
            public void complete(DRMContent content, int totalCount, int cacheItemCount) {
                AgentUtils.logDebug(DownloadManager.class.getSimpleName(), "Download complete signaled, will propagate: " + previous);

                // Completed - remove from downloads, before the listener hears of it
                downloads.remove(content.getDownloadAndPlayIdentifier());

                if (previous != null) {
                    previous.complete(content, totalCount, cacheItemCount);
                }
            }

            @Override
            public void stopped(DRMContent content, int segmentIndex, int totalSegments, int cacheItemCount) {
                AgentUtils.logDebug(DownloadManager.class.getSimpleName(), "Download stopped signaled, will propagate: " + previous);

                // Completed - remove from downloads, before the listener hears of it
                downloads.remove(content.getDownloadAndPlayIdentifier());

                if (previous != null) {
                    previous.stopped(content, segmentIndex, totalSegments, cacheItemCount);
                }
            }
        });

        // Open the content on a separate thread and wait for the outcome
        final Exchanger<Exception> result = new Exchanger<Exception>();
        (new Thread(new Runnable() {
            // Runs the open off the caller's thread; a failure is kept and the content released
            // here, so the caller does not need to release it.
            @Override
            public void run() {
                Exception error = null;

                AgentUtils.logDebug(DownloadManager.class.getSimpleName(), "Initiating download of content: " + content.getOriginalContentURI());

                try {
                    ((DRMContentImpl)content).open();
                    AgentUtils.logDebug(DownloadManager.class.getSimpleName(), "Download of content initiated: " + content.getOriginalContentURI());

                } catch (Exception e) {
                    // Stored so it can be handed back to the waiting caller through the exchanger.
                    error = e;
                    AgentUtils.logError(DownloadManager.class.getSimpleName(), "Error occurred while initiating opening of content for download: " + e.getMessage(), e);

                    // Release content
                    content.release();
                }

                // Exchange, whether success or error
                try {
                    // Both sides must call exchange to meet, so the caller stays blocked until
                    // this point; null means the open succeeded.
                    result.exchange(error);
                } catch (InterruptedException e) {
                    AgentUtils.logError(DownloadManager.class.getSimpleName(), "Error while exchanging");
                }
            }
        })).start();

        // Check for errors
        try {
            // Waits with no timeout for the worker's result, offering null in return.
            Exception error = result.exchange(null);
            if (error != null) {
                if (error instanceof DRMAgentException) {
                    throw (DRMAgentException)error;
                } else {
                    // Errors that are not DRMAgentException are reported as
                    // UNEXPECTED_CONTENT_ERROR, keeping the original as cause.
                    throw new DRMAgentException(error.getMessage(), DRMError.UNEXPECTED_CONTENT_ERROR, error);
                }
            }

        } catch (InterruptedException e) {
            AgentUtils.logError(DownloadManager.class.getSimpleName(), "Interrupted while waiting to exchange");
            // An interrupt of the calling thread while waiting becomes INVALID_STATE.
            throw new DRMAgentException("Interrupted while waiting to exchange", DRMError.INVALID_STATE);
        }

        // Reached only after a successful open.
        return content.getDownloadAndPlayIdentifier();
    }

    /**
     * Static so download() and downloadAndPlay share the same checks; the null check comes first
     * so the getters below are not called on null.
     */
    private static void validateDownloadAndPlay(DRMContent drmContent) {
        AgentUtils.checkParameter("drmContent", drmContent);
        if (!drmContent.isDownloadAndPlay()) {
            throw new DRMAgentException("Only 'download & play' enabled content may be registered to complete download",
                    DRMError.INVALID_STATE);
        }

        DRMContentFormat format = drmContent.getDRMContentFormat();
        switch (format) {
            case HTTP_LIVE_STREAMING:
            case SMOOTH_STREAMING:
            case CFF:
            case PIFF:
                break;
            default:
                throw new DRMAgentException("'Download & Play' is only supported for PIFF, CFF, HTTP_LIVE_STREAMING " +
                        "and SMOOTH_STREAMING content formats", DRMError.NOT_SUPPORTED);
        }
    }

    /**
     * Idempotent: a second call returns at once. The flag is set before cancelling, so any caller
     * waiting on the lock sees it and fails; true tells cancelPendingDownloads to skip its own
     * shutdown check.
     */
    public final void shutdown() {
        lock.lock();

        try {
            if (shutdown) {
                return;
            }

            // Mark shutdown
            this.shutdown = true;

            // Cancel pending downloads (if any)
            AgentUtils.logDebug(DownloadManager.class.getSimpleName(), "Shutting down download manager: " + (downloads == null ? 0 : downloads.size()) + " download(s) pending");
            cancelPendingDownloads(true);
            AgentUtils.logDebug(DownloadManager.class.getSimpleName(), "Shutdown completed");

        } finally {
            lock.unlock();
        }
    }

    /**
     * Internal datastructure used to manage a download task and its associated content
     */
    private static final class DownloadEntry {

        /**
         * Associated download task
         */
        DownloadAndPlayHelper task;

        /**
         * Download task id
         */
        UUID id;

        /**
         * Associated content
         */
        DRMContent content;

        /**
         * Whether it's been started or not
         */
        boolean started;
    }
}
