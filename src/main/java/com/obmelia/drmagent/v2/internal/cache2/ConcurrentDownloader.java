package com.obmelia.drmagent.v2.internal.cache2;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This class allows downloading content items concurrently.
 */
public final class ConcurrentDownloader {

    /**
     * Futures submitted since the last awaitAll() or cancelAll(). Both of those clear it, so each
     * batch of tasks starts from an empty list.
     */
    private List<Future> pendingTasks;
    public final String logTag = "ConcurrentDownloader";

    ExecutorService executor;

    public ConcurrentDownloader(int concurrency) {
        pendingTasks = new ArrayList<Future>();
        // The pool has a fixed number of worker threads. Executors.newFixedThreadPool rejects a
        // concurrency of zero or less with IllegalArgumentException.
        executor = Executors.newFixedThreadPool(concurrency);
    }

    /**
     * Appends a new downloading blob task spec.
     *
     * @param cacher   cacher that stores the downloaded fragment
     * @param content  content the fragment belongs to
     * @param target   media target to download
     * @param fragment QoS information of the fragment
     */
    public final void submit(final DownloadAndPlayHelper.FragmentCacher cacher,
                       final DRMContentImpl content,
                       final CachedContentInfo.MediaTarget target,
                       final QOSInfo.MediaFragment fragment) {
        // create Callable from the passed-in information
        Future future = executor.submit(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                // Any exception thrown here is captured by the Future. It only shows up as an
                // ExecutionException when awaitAll() calls get().
                cacher.cacheFragment(target, fragment);
                return null;
            }
        });
        // Recorded so that awaitAll() and cancelAll() can reach the task later.
        pendingTasks.add(future);
    }

    /**
     * Awaits the completion of all the pending (and currently being processed) blob downloads.
     * <p/>
     * If an exception occurs while downloading the blob, then that exception is propagated accordingly, and only
     * the first exception is propagated, others are swallowed.
     *
     * @throws com.obmelia.drmagent.v2.DRMAgentException is an exception occurs while downloading a blob
     * @throws InterruptedException       if interrupted while waiting; pending tasks are cancelled.
     */
    public final void awaitAll() throws DRMAgentException, InterruptedException {
        // await for all tasks to complete
        boolean allDone = false;
        // Polls every 100 ms until every future reports done. Each pass stops scanning at the
        // first unfinished task.
        while (!allDone) {
            allDone = true;
            for (Future f : pendingTasks) {
                if (!f.isDone()) {
                    allDone = false;
                    break;
                }
            }
            if (!allDone) {
                try {
                    Thread.sleep(100); // wait for tasks to complete
                } catch (InterruptedException ie) {
                    // we were interrupted while waiting, simply cancel any pending tasks
                    for (Future f : pendingTasks) {
                        // cancel(true) also interrupts tasks that are already running, not just
                        // queued ones.
                        f.cancel(true);
                    }
                    throw ie;
                }
            }
        }
        // iterate over all tasks and block until they are finished: normally all the pending tasks
        // should be fulfilled at this point, but for consistency reasons, we still wait...
        try {
            for (Future f : pendingTasks) {
                try {
                    // The polling loop has already seen every task as done, so get() returns at
                    // once. The first failure in submission order is thrown, and later futures are
                    // not inspected.
                    f.get(); // blocking get on all tasks
                } catch (InterruptedException ie) {
                    // simply ignore, tasks were completed already
                } catch (ExecutionException ew) {
                    // if the blob downloader generated a DRMAgentException, then re-throw
                    // the original exception
                    if (ew.getCause() instanceof DRMAgentException) {
                        // Unwrapped so the caller keeps the original DRMError.
                        throw ((DRMAgentException) ew.getCause());
                    } else {
                        throw new DRMAgentException("Error while downloading content: " + ew.getMessage(),
                                DRMError.CACHE_CONTENT_RETRIEVAL_ERROR, ew);
                    }
                }
            }
        } finally {
            // Cleared even when an exception is thrown, so a retry does not see the failed batch
            // again.
            pendingTasks.clear();
        }
    }

    /**
     * Cancels all pending downloads and clears the task list.
     */
    public final void cancelAll() {
        // cancel any pending download
        for (Future f : pendingTasks) {
            // Has no effect on futures that have already completed.
            f.cancel(true);
        }
        pendingTasks.clear();
    }

}
