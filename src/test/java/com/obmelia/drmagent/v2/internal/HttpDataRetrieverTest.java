/*
 * JUnit tests for HttpDataRetriever against a LocalOrigin HTTP server that serves a playlist and
 * an HTML page. Before each test the cache directory is a new temporary folder and offline mode is
 * off. The tests cover plain, HEAD, redirected and ranged fetches, caching and refresh, how HTTP
 * statuses and refused content types map to DRMAgentException subclasses and DRMError codes, a
 * redirect loop, a body of the wrong length, and offline mode. The origin's gets counter tells a
 * cached read from a network one.
 */
package com.obmelia.drmagent.v2.internal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever.HttpMethod;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever.RetrievalRequest;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever.RetrievalResult;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.exception.ContentTypeException;
import com.obmelia.drmagent.v2.internal.exception.NotFoundException;
import com.obmelia.drmagent.v2.internal.exception.ServerErrorException;
import com.obmelia.drmagent.v2.internal.exception.UnauthorizedException;
import com.obmelia.drmagent.v2.internal.exception.UnexpectedResponseException;

import java.net.URL;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HttpDataRetrieverTest {

    /**
     * The only type requests built by get() accept; the origin serves the playlist with a charset
     * parameter appended.
     */
    private static final String M3U8 = "application/vnd.apple.mpegurl";
    private static final String BODY = "#EXTM3U\n#EXT-X-TARGETDURATION:10\n#EXTINF:10,\na.ts\n#EXT-X-ENDLIST\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalOrigin origin;

    @Before
    public void setUp() throws Exception {
        // CacheManager.cacheDir is static, so pointing it at this test's temporary folder keeps
        // cached entries from reaching other tests.
        CacheManager.cacheDir = tmp.getRoot().getPath();
        // The flag is static and one test turns it on, so it is reset both before and after each
        // test.
        AgentUtils.offlineMode = false;
        origin = new LocalOrigin();
        origin.put("/live.m3u8", M3U8 + "; charset=UTF-8", BODY);
        origin.put("/page.html", "text/html", "<html></html>");
    }

    @After
    public void tearDown() {
        origin.stop();
        AgentUtils.offlineMode = false;
    }

    /**
     * A GET keyed by the URL's cache key whose last argument is false, unlike the caching tests,
     * which pass true. Only the playlist type is accepted, so the HTML page fails with
     * ContentTypeException.
     */
    private static RetrievalRequest get(URL url) {
        RetrievalRequest request = new RetrievalRequest(CacheManager.cacheKey(url.toString()), HttpMethod.GET, url, 0, false);
        request.acceptedTypes = Collections.singletonList(M3U8);
        return request;
    }

    @Test
    public void fetchesDescriptorWithHeadRedirectAndRange() throws Exception {
        RetrievalResult result = HttpDataRetriever.fetch(get(origin.url("/live.m3u8")), null);
        // The result's content type drops the charset parameter the origin sent and equals the
        // bare type.
        assertEquals(BODY, new String(result.data, "UTF-8"));
        assertEquals(M3U8, result.contentType);

        RetrievalResult head = new RetrievalResult();
        // retrieve fills the result it is given; a HEAD returns the content type but leaves data
        // null.
        HttpDataRetriever.retrieve(new RetrievalRequest(HttpMethod.HEAD, origin.url("/live.m3u8"), 0), head);
        assertEquals(M3U8, head.contentType);
        assertNull(head.data);

        RetrievalResult moved = HttpDataRetriever.fetch(get(origin.url("/redirect?to=/live.m3u8")), null);
        // redirectUrls records the URL the redirect led to, and the body is fetched from there.
        assertEquals(Arrays.asList(origin.url("/live.m3u8")), moved.redirectUrls);
        assertEquals(BODY, new String(moved.data, "UTF-8"));

        RetrievalRequest ranged = get(origin.url("/live.m3u8"));
        // rangeStart 8 with byteCount 21 asks for bytes 8 to 28, which is BODY.substring(8, 29)
        // since 8 + 21 = 29.
        ranged.rangeStart = 8;
        ranged.byteCount = 21;
        assertEquals(BODY.substring(8, 29), new String(HttpDataRetriever.fetch(ranged, null).data, "UTF-8"));
    }

    @Test
    public void cachesThenServesFromCacheThenRefreshes() throws Exception {
        URL url = origin.url("/live.m3u8");
        // The final true makes this request go through the cache.
        RetrievalRequest request = new RetrievalRequest(CacheManager.cacheKey(url.toString()), HttpMethod.GET, url, 0, true);
        HttpDataRetriever.fetch(request, null);
        // The origin's body changes after the first fetch. The second fetch still returns the old
        // BODY and the GET count stays at 1, showing it came from the cache.
        origin.put("/live.m3u8", M3U8, "#EXTM3U\n");

        assertArrayEquals(BODY.getBytes("UTF-8"), HttpDataRetriever.fetch(request, null).data);
        assertEquals(1, origin.gets.get());

        // The cached read must have let go of the key, or the refresh waits out the lock and fails.
        request.clearCaches = true;
        // With clearCaches set, the fetch goes to the origin again: the count reaches 2 and the
        // new body comes back.
        assertEquals("#EXTM3U\n", new String(HttpDataRetriever.fetch(request, null).data, "UTF-8"));
        assertEquals(2, origin.gets.get());
    }

    @Test
    public void turnsStatusesIntoTheirExceptions() throws Exception {
        // Each path maps to an exception class and an error code; only a missing resource gets
        // IO_HTTP_ERROR_NOT_FOUND, and a refused type gets UNEXPECTED_CONTENT_ERROR.
        assertFails(UnauthorizedException.class, DRMError.IO_HTTP_ERROR, "/status/401");
        assertFails(NotFoundException.class, DRMError.IO_HTTP_ERROR_NOT_FOUND, "/missing.m3u8");
        assertFails(ServerErrorException.class, DRMError.IO_HTTP_ERROR, "/status/503");
        assertFails(UnexpectedResponseException.class, DRMError.IO_HTTP_ERROR, "/status/418");
        assertFails(ContentTypeException.class, DRMError.UNEXPECTED_CONTENT_ERROR, "/page.html");
    }

    @Test
    public void leavesABodyOfARefusedTypeUncached() throws Exception {
        URL url = origin.url("/page.html");
        RetrievalRequest request = new RetrievalRequest(CacheManager.cacheKey(url.toString()), HttpMethod.GET, url, 0, true);
        request.acceptedTypes = Collections.singletonList(M3U8);
        // Both attempts reach the origin (1 GET, then 2), so the refused body was never cached,
        // even though this request allows caching.
        for (int i = 0; i < 2; i++) {
            try {
                HttpDataRetriever.fetch(request, null);
                fail();
            } catch (ContentTypeException e) {
                assertEquals(i + 1, origin.gets.get());
            }
        }
    }

    @Test
    public void failsOnARedirectLoop() throws Exception {
        RetrievalResult result = new RetrievalResult();
        try {
            // /redirect with no target loops. The fetch fails with IO_HTTP_ERROR, and the result
            // still records the single redirect URL.
            HttpDataRetriever.retrieve(new RetrievalRequest(HttpMethod.GET, origin.url("/redirect"), 0), result);
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.IO_HTTP_ERROR, e.getDRMError());
        }
        assertEquals(Arrays.asList(origin.url("/redirect")), result.redirectUrls);
    }

    @Test
    public void refusesABodyWhoseLengthDiffersFromTheRequest() throws Exception {
        // The origin ignores Range and sends the whole body, whose length differs from the 10
        // bytes requested, so the fetch is refused.
        origin.ignoreRange = true;
        RetrievalRequest request = get(origin.url("/live.m3u8"));
        request.byteCount = 10;
        try {
            HttpDataRetriever.fetch(request, null);
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.IO_HTTP_ERROR, e.getDRMError());
        }
    }

    @Test
    public void refusesToFetchInOfflineMode() throws Exception {
        AgentUtils.offlineMode = true;
        try {
            HttpDataRetriever.fetch(get(origin.url("/live.m3u8")), null);
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.IO_HTTP_OFFLINE_MODE_ERROR, e.getDRMError());
        }
        // Offline mode fails before any GET reaches the origin.
        assertEquals(0, origin.gets.get());
    }

    /**
     * Checks both the exception's class and its DRMError, and names the path in any failure
     * message.
     */
    private void assertFails(Class<? extends DRMAgentException> type, DRMError error, String path) throws Exception {
        try {
            HttpDataRetriever.fetch(get(origin.url(path)), null);
            fail(path);
        } catch (DRMAgentException e) {
            assertTrue(path + ": " + e, type.isInstance(e));
            assertEquals(error, e.getDRMError());
        }
    }
}
