/*
 * Fetches a single HTTP target into the cache unless it is already cached and validates,
 * optionally limited to a byte range, and records timing and size for the fragment on its QOS
 * media fragment. Non-200/206 replies and I/O failures become DRMAgentException with HTTP or
 * network error codes, while interruption is rethrown unchanged.
 */
package com.obmelia.drmagent.v2.internal.cache2;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.target.HttpTarget;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo.MediaTarget;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

/**
 * Simple implementation of a {@link DownloadAndPlayHelper.FragmentCacher} used for downloading and caching traditional HTTP URLs
 */
public final class HttpFragmentDownloader implements DownloadAndPlayHelper.FragmentCacher {

    /**
     * The target must be an HttpTarget; the cast comes before the try, so a wrong type fails with
     * ClassCastException, not a DRMAgentException.
     */
    @Override
    public final void cacheFragment(MediaTarget mediaTarget, QOSInfo.MediaFragment mediaFragment) throws InterruptedException {

        // Retrieve data needed
        HttpTarget target = (HttpTarget) mediaTarget;
        String itemKey = target.key;
        String url = target.url;

        // Perform cache
        if (!CacheManager.isCached(itemKey) || !CacheManager.validateTarget(mediaTarget)) {

            // Download data, store it as segment
            AgentUtils.logDebug("HttpURLMeh", "Retrieving data for cache reference: %s (%s)", target, itemKey);

            // Track time
            long started = System.currentTimeMillis();

            // A new client is created for each fragment that needs downloading.
            HttpClient httpClient = AgentUtils.createHttpClient();

            try {

                HttpGet httpGet = new HttpGet(url);
                HttpResponse httpResponse = null;
                InputStream inputStream = null;

                try {

                    // Setup range if specified
                    if (target.hasRange()) {
                        // The Range end is inclusive, hence the minus one: offset 1000 and length
                        // 500 request bytes=1000-1499.
                        httpGet.addHeader(new BasicHeader("Range", "bytes=" + target.offset + "-" + (target.offset + target.length - 1)));
                    }

                    // Make request, block until we receive a response
                    httpResponse = httpClient.execute(httpGet);

                    // Check if interrupted
                    if (Thread.currentThread().isInterrupted()) {
                        AgentUtils.logDebug("HttpURLMeh", "Have been interrupted while making HTTP request, will bail");
                        // execute() can return after an interrupt without failing, so the flag is
                        // checked here; the InterruptedException is rethrown unwrapped by the
                        // first catch.
                        throw new InterruptedException("Interrupted after making HTTP request");
                    }

                    // Time spent to retrieve
                    long foundItem = System.currentTimeMillis();

                    // Only full or partial content is accepted
                    int code = httpResponse.getStatusLine().getStatusCode();
                    // 206 is needed because a ranged request answers with partial content.
                    if (code != HttpStatus.SC_OK && code != HttpStatus.SC_PARTIAL_CONTENT) {

                        // Error is special
                        if (code == HttpStatus.SC_NOT_FOUND) {
                            AgentUtils.logError("HttpURLMeh", "Target " + url + " not found");
                            // A 404 gets its own error code; every other refused status becomes
                            // IO_HTTP_ERROR.
                            throw new DRMAgentException("Failed to download data from ", DRMError.IO_HTTP_ERROR_NOT_FOUND);
                        } else {
                            AgentUtils.logError("HttpURLMeh", "Error while retrieving " + url + " : " + code);
                            throw new DRMAgentException("Failed to download data from ", DRMError.IO_HTTP_ERROR);
                        }
                    }

                    // Retrieve stream to segment
                    inputStream = httpResponse.getEntity().getContent();
                    // Cast to int; an entity of unknown length reports -1, which is passed on as
                    // is.
                    int contentLength = (int) httpResponse.getEntity().getContentLength();

                    // Produce cacheable item and store the data
                    CacheManager.storeStream(CacheManager.createMediaContent(itemKey, "GET", contentLength, null), inputStream, contentLength);

                    long cachedData = System.currentTimeMillis();

                    // Record download statistics for the fragment
                    // A reply may name no content type.
                    Header contentTypeHeader = httpResponse.getEntity().getContentType();
                    String contentType = contentTypeHeader == null ? null : contentTypeHeader.getValue();
                    final long index = mediaFragment.mIndex;
                    // Timings, for example started 1000, foundItem 1300 and cachedData 1800, give
                    // 800 ms total, 300 ms until the reply and 500 ms storing; the status recorded
                    // is always 200.
                    QOSInfo.DownloadedDataFragment downloadedDataFragment = new QOSInfo.DownloadedDataFragment(contentType, contentLength, cachedData - started, HttpStatus.SC_OK, index);
                    downloadedDataFragment.mDurationUntilData = foundItem - started;
                    downloadedDataFragment.mDurationInIO = cachedData - foundItem;
                    downloadedDataFragment.mEndTime = cachedData;
                    downloadedDataFragment.mStartTime = started;
                    // A malformed URL throws here, after the data is stored, and surfaces as
                    // IO_NETWORK_ERROR through the IOException catch.
                    downloadedDataFragment.setURL(new URL(url));
                    mediaFragment.addDownloadedDataFragment(downloadedDataFragment);

                } finally {

                    // Close quietly
                    AgentUtils.closeQuietly(httpGet, httpResponse, inputStream);
                }

            } catch (InterruptedException e) {
                // propagate
                throw e;
            } catch (DRMAgentException e) {

                // Log error (debug)
                AgentUtils.logError("HttpURLMeh", e.getMessage());

                // propagate exception
                throw e;

            } catch (IOException e) {

                // Log error (debug)
                AgentUtils.logError("HttpURLMeh", e.getMessage());

                // Otherwise wrap
                throw new DRMAgentException("IO exception occurred while caching: " + e.getMessage(), DRMError.IO_NETWORK_ERROR, e);

            } catch (Exception e) {

                // Log error (debug)
                AgentUtils.logError("HttpURLMeh", e.getMessage());

                // Otherwise wrap
                throw new DRMAgentException("Error occurred while caching: " + e.getMessage(), DRMError.IO_HTTP_ERROR, e);

            }
        } else {

            // Already retrieved
            AgentUtils.logDebug("HttpURLMeh", "Data already retrieved for %s", url);
        }
    }
}
