/*
 * Downloads bytes over HTTP with Apache HttpClient, driven by a RetrievalRequest, and fills a
 * RetrievalResult that the caller supplies. fetch is the entry point: it uses a Fetcher when one
 * is given, and otherwise serves cached data or calls retrieve. retrieve builds a GET or HEAD,
 * adds an optional byte Range, follows redirects recursively and turns status codes into
 * exceptions. readStream copies the body, checks its size and can store it in CacheManager under
 * contentId. AgentUtils supplies the offline flag, client creation, an optional listener that can
 * adjust the client, request, response and URL, and resource release.
 */
package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.exception.ContentTypeException;
import com.obmelia.drmagent.v2.internal.exception.NotFoundException;
import com.obmelia.drmagent.v2.internal.exception.ServerErrorException;
import com.obmelia.drmagent.v2.internal.exception.UnauthorizedException;
import com.obmelia.drmagent.v2.internal.exception.UnexpectedResponseException;
import com.obmelia.drmagent.v2.internal.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicHeader;

public final class HttpDataRetriever {

    /**
     * Alternative source that fetch uses instead of the cache and HTTP; it receives the content ID
     * and the URL, possibly rewritten by the listener, and returns the bytes.
     */
    public interface Fetcher {

        public byte[] fetch(String ivs_id, URL url);

    }

    /**
     * A mutable request: retrieve overwrites url on each redirect, so after the call the object
     * holds the final location.
     */
    public static final class RetrievalRequest {

        /**
         * Key for every cache lookup, delete and store in this class.
         */
        public String contentId;

        public URL url;

        /**
         * Number of bytes wanted from rangeStart; 0 means the whole body and no Range header.
         */
        public long byteCount;

        /**
         * POST is declared here, but retrieve rejects it with NOT_SUPPORTED.
         */
        public HttpMethod method;

        /**
         * When true and an entry exists, fetch deletes the cached entry and downloads again.
         */
        public boolean clearCaches;

        /**
         * Empty accepts any type; otherwise entries are compared with the lowercased MIME type
         * stripped of parameters, so only lowercase entries can match.
         */
        public List<String> acceptedTypes = Collections.emptyList();

        /**
         * Decides whether readStream stores the downloaded body under contentId.
         */
        public boolean caching;

        public long rangeStart = 0;

        /**
         * The int byteCount widens into the long field; caching stays false and contentId stays
         * null.
         */
        public RetrievalRequest(HttpMethod method, URL url, int byteCount) {
            this.method = method;
            this.byteCount = byteCount;
            this.url = url;
        }

        public RetrievalRequest(String contentId, HttpMethod method, URL url, int byteCount,
                boolean caching) {
            this(method, url, byteCount);
            this.caching = caching;
            this.contentId = contentId;
        }
    }

    public static enum HttpMethod {
        GET, HEAD, POST
    }

    public static final class RetrievalResult {

        /**
         * readStream sets both size and length to the body length; the cache and Fetcher paths in
         * fetch leave them at 0.
         */
        public int size;

        public long length;

        public byte[] data;

        public String contentType;

        /**
         * Redirect targets in the order they were followed; retrieve also checks this list to
         * detect loops.
         */
        public List<URL> redirectUrls = new ArrayList<URL>();
    }

    /**
     * Reports failure only through exceptions: offline mode, an unsupported method, and any status
     * other than 200, 206 and the 30x redirects all throw; for HEAD only contentType is filled.
     */
    public static void retrieve(RetrievalRequest request, RetrievalResult result) throws Exception {
        InputStream in = null;

        // The check comes before a client is created, so offline mode never opens a connection.
        if (AgentUtils.offlineMode) {
            AgentUtils.log("HttpDataRetriever", "In offline mode, will not download required data");
            throw new DRMAgentException("In offline mode, can not download data",
                    DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
        }

        HttpClient client = AgentUtils.createHttpClient();

        HttpRequestBase requestBase = null;

        switch (request.method) {
        case GET:
            requestBase = new HttpGet(request.url.toURI());
            break;

        case HEAD:
            requestBase = new HttpHead(request.url.toURI());
            break;

        default:
            throw new DRMAgentException("Unhandled HTTP request method: " + request.method,
                    DRMError.NOT_SUPPORTED);
        }
        
        // The listener can configure the client and then the request before the Range header is
        // added and before the request runs.
        if (AgentUtils.listener != null) {
            AgentUtils.listener.setupClient(client, request.url);
        }

        if (AgentUtils.listener != null) {
            AgentUtils.listener.setupRequest(requestBase, request.url);
        }
        
        // The Range end is rangeStart + byteCount - 1. For example, rangeStart 1000 and byteCount
        // 1024 send "bytes=1000-2023". A byteCount of 0 sends no Range header and asks for the
        // whole body.
        boolean rangeHeader = request.byteCount > 0 && request.rangeStart >= 0;
        if (rangeHeader) {
        	requestBase.addHeader(new BasicHeader("Range",
	                "bytes=" + request.rangeStart + "-" + (request.rangeStart + request.byteCount - 1)));
        }
        HttpResponse response = null;

        try {
            long start = System.currentTimeMillis();
            response = client.execute(requestBase);

            AgentUtils.logDebug("HttpDataRetriever", "Request completed in "
                    + (System.currentTimeMillis() - start) + " millisecond(s)");
            
            if (AgentUtils.listener != null) {
                AgentUtils.listener.processResponse(response, request.url);
            }
            
            int code = response.getStatusLine().getStatusCode();

            // in stays null when the response has no entity; the release in finally receives it
            // either way.
            if (response.getEntity() != null) {
                in = response.getEntity().getContent();
            }

            switch (code) {
            case HttpURLConnection.HTTP_OK:
            case HttpURLConnection.HTTP_PARTIAL:
                long contentLength = -1;
                String mimeType = null;

                Header contentTypeHeader = response.getFirstHeader("Content-Type");

                if (contentTypeHeader != null) {
                    mimeType = contentTypeHeader.getValue();
                }

                Header contentLengthHeader = response.getFirstHeader("Content-Length");
                Header transferEncodingHeader = response.getFirstHeader("Transfer-Encoding");

                // Content-Length takes precedence over Transfer-Encoding, and chunked responses
                // get Long.MAX_VALUE, which readStream recognizes and answers with an unbounded
                // buffer; a malformed Content-Length makes parseLong throw NumberFormatException.
                if (contentLengthHeader != null) {
                    contentLength = Long.parseLong(contentLengthHeader.getValue());
                } else if (transferEncodingHeader != null
                        && transferEncodingHeader.getValue() != null
                        && transferEncodingHeader.getValue().equals("chunked")) {
                    // Use chunked encoding, set to largest possible value
                    contentLength = Long.MAX_VALUE;
                } else {
                    throw new DRMAgentException(
                            "Error handling 200 OK - no content length or chunked encoding "
                                    + "defined, can not proceed", DRMError.IO_HTTP_ERROR);
                }

                // If the response contained a neat mime type, then split it and
                // do not get confused by
                // additional headers that should not show up anyway
                if (mimeType != null) {
                    // For example "Application/X-MpegURL; charset=UTF-8" becomes
                    // "application/x-mpegurl".
                    mimeType = mimeType.split(";")[0].trim().toLowerCase();
                }

                result.contentType = mimeType;

                // A HEAD response has no body to read, so only the type is recorded and nothing is
                // read or cached.
                if (request.method != HttpMethod.HEAD) {
                    if (!request.acceptedTypes.isEmpty()
                            && (mimeType == null || !request.acceptedTypes.contains(mimeType))) {
                        // The body is read first so the exception carries the rejected data. It
                        // is not cached.
                        readStream(request, result, contentLength, in, false);

                        throw new ContentTypeException(request.url, mimeType, result.data);
                    }

                    // Read the stream - also may throw an exception if we did
                    // not get enough data
                    readStream(request, result, contentLength, in, request.caching);
                }
                break;

            case HttpURLConnection.HTTP_MOVED_PERM:
            case HttpURLConnection.HTTP_MOVED_TEMP:
            case HttpURLConnection.HTTP_SEE_OTHER:
            case 307: // HTTP 1.1 temporary redirect
                Header[] locationHeaders = response.getHeaders("Location");

                if (locationHeaders == null || locationHeaders.length == 0) {
                    throw new DRMAgentException("No location header found on 30x redirect",
                            DRMError.IO_HTTP_ERROR);
                }

                // With several Location headers the last one wins; a relative Location makes new
                // URL throw MalformedURLException, which the IOException handler below wraps as
                // IO_HTTP_ERROR.
                String location = locationHeaders[locationHeaders.length - 1].getValue();
                AgentUtils.logDebug("HttpDataRetriever", "Handling 30x for URL: "
                        + location);

                // The request is changed in place, so the caller's request ends up holding the
                // last redirect target. This response is released only after the nested retrieve
                // returns. A target already followed is a loop, and fails.
                request.url = new URL(location);
                if (result.redirectUrls.contains(request.url)) {
                    throw new DRMAgentException("Redirect loop at " + location, DRMError.IO_HTTP_ERROR);
                }
                result.redirectUrls.add(request.url);

                // Follow the redirect with the same request
                retrieve(request, result);
                break;

            // 401 and 404 each get their own exception type, the listed 5xx codes give
            // ServerErrorException with the code, and any other code gives
            // UnexpectedResponseException.
            case HttpURLConnection.HTTP_UNAUTHORIZED:
                throw new UnauthorizedException(request.url);

            case HttpURLConnection.HTTP_NOT_FOUND:
                throw new NotFoundException(request.url);

            case HttpURLConnection.HTTP_INTERNAL_ERROR:
            case HttpURLConnection.HTTP_NOT_IMPLEMENTED:
            case HttpURLConnection.HTTP_BAD_GATEWAY:
            case HttpURLConnection.HTTP_UNAVAILABLE:
            case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
            case HttpURLConnection.HTTP_VERSION:
                throw new ServerErrorException(request.url, code);

            default:
                throw new UnexpectedResponseException(request.url, code,
                        "Unhandled response code: " + code, DRMError.IO_HTTP_ERROR);
            }
        } catch (IOException e) {
            // IOExceptions, including MalformedURLException and the short-read errors from
            // readStream, are rethrown as DRMAgentException with IO_HTTP_ERROR and the cause
            // attached.
            AgentUtils
                    .logError("HttpDataRetriever", "HTTP IO error occurred: " + e.getMessage(), e);
            throw new DRMAgentException("HTTP IO error occurred: " + e.getMessage(),
                    DRMError.IO_HTTP_ERROR, e);
        } finally {
            // Runs on every path, including after a nested redirect retrieve has released its own
            // response.
            AgentUtils.release(requestBase, response, in);
        }
    }

    /**
     * Copies at most byteCount bytes, with 0 meaning all, and then checks the count against both
     * the requested amount and the declared length before filling the result.
     */
    private static void readStream(RetrievalRequest request, RetrievalResult result,
            long contentLength, InputStream in, boolean caching) throws IOException, InterruptedException {

        AgentUtils.logDebug("HttpDataRetriever", "Retrieving data from stream: "
                + (request.byteCount == 0 ? "all" : String.valueOf(request.byteCount))
                + " byte(s) requested "
                + (caching ? "(caching)" : "(no caching)"));

        ByteArrayOutputStream bos = null;

        try {
            if (contentLength == Long.MAX_VALUE) {
                // We are doing chunked encoding
                bos = new ByteArrayOutputStream();
            } else {
                // With a known length the body goes into a stream limited to contentLength;
                // chunked bodies use a plain growing buffer.
                bos = new AgentUtils.LimitedOutputStream((int) contentLength);
            }

            long read = StreamUtils.copy(in, bos, (int) request.byteCount, 16192);

            AgentUtils.logDebug("HttpDataRetriever", "Data retrieved from stream: " + read + " byte(s)");

            // With fewer bytes available than requested, the full content is expected
            if (request.byteCount != 0
                    && (contentLength < request.byteCount ? read != contentLength
                            : read != request.byteCount)) {
                // For example, byteCount 1024 with Content-Length 500 expects 500 bytes read, and
                // byteCount 1024 with Content-Length 4096 expects 1024.
                throw new IOException("Read to few bytes: read " + read
                        + " but expected " + request.byteCount);
            }
            // This check applies whenever the length is known, so the declared length must be read
            // in full: for byteCount 1024 and Content-Length 4096, reading 1024 passes the check
            // above but fails here.
            if (contentLength != Long.MAX_VALUE && read != contentLength) {
                throw new IOException("Read to few bytes: read " + read
                        + " but expected " + contentLength);
            }

            // The result is filled only after both checks pass, so a short read leaves result.data
            // as it was.
            byte[] bytes = bos.toByteArray();
            result.size = bytes.length;
            result.length = bytes.length;
            result.data = bytes;

            // The whole body is stored under contentId; the content-type rejection path passes
            // false, so a rejected body is never stored.
            if (caching) {
                CacheManager.storeItem(CacheManager.createMediaContent(request.contentId, "",
                        result.data.length, result.data));
            }
        } finally {
            if (bos != null) {
                bos.close();
            }
        }
    }

    /**
     * Returns the content from the given fetcher if there is one, otherwise
     * from the cache or, when not cached or a refresh is requested, over HTTP.
     */
    public static RetrievalResult fetch(RetrievalRequest request, Fetcher fetcher) throws Exception {
        RetrievalResult result = new RetrievalResult();
        URL url = request.url;
        // The rewritten URL reaches only the Fetcher; retrieve below still uses request.url.
        if (AgentUtils.listener != null) {
            url = AgentUtils.listener.rewriteURL(HTTPConnectionHelper.RequestType.MEDIA_DESCRIPTOR, request.url);
        }

        if (fetcher != null) {
            // This path ignores the cache and clearCaches and sets only data.
            result.data = fetcher.fetch(request.contentId, url);
        } else {

            // The cache is looked up by contentId alone, not by URL.
            boolean cachedAvailable = CacheManager.isCached(request.contentId);

            if (!request.clearCaches && cachedAvailable) {
                // Data is cached
                // The cached path sets only data, leaving contentType, size and length unset.
                result.data = CacheManager.loadMediaContent(request.contentId)
                        .getData();
            } else {
                // A refresh deletes the old entry before downloading; the new body is stored again
                // only if request.caching is set.
                if (request.clearCaches && cachedAvailable) {
                    CacheManager.deleteItem(request.contentId);
                }

                // A HEAD request through here returns no data, only contentType.
                retrieve(request, result);
            }
        }

        return result;
    }
}
