/*
 * Drives the agent's DownloadManager from start to finish against a LocalOrigin. The origin serves
 * a master playlist with two video variants and an English audio rendition, each with two segments
 * of three TS packets. Each test opens the content with a download-and-play request for a bitrate
 * and English audio, starts a download, and waits on the log and latches of an Events listener.
 * Origin holds freeze a segment GET, so a test can stage races between the download and a player
 * going through the agent's proxy. Origin hit counts then show which fetches reached the origin.
 * Cache checks go through CacheManager, using keys that ContentProvider builds from the master URL
 * and a segment URL.
 */
package com.obmelia.drmagent.v2.internal.cache2;

import static com.obmelia.drmagent.v2.internal.LocalOrigin.get;
import static com.obmelia.drmagent.v2.internal.LocalOrigin.names;
import static com.obmelia.drmagent.v2.internal.LocalOrigin.segment;
import static com.obmelia.drmagent.v2.internal.LocalOrigin.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.ContextWrapper;

import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCacheInfo;
import com.obmelia.drmagent.v2.DRMCacheState;
import com.obmelia.drmagent.v2.DRMCacheStatus;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMContentState;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.LocalOrigin;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.target.HttpTarget;
import com.obmelia.drmagent.v2.internal.cache2.hls.HlsDownloadSource;
import com.obmelia.drmagent.v2.internal.cache2.hls.HlsDownloadTask;
import com.obmelia.drmagent.v2.internal.hls.MediaPlaylist;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent's download manager on a clear HLS content from a local origin: two video variants and
 * an English audio rendition, two segments each. The agent is made licensed by the test itself.
 */
public class DownloadManagerTest {

    private static final String M3U8 = "application/vnd.apple.mpegurl";
    /**
     * Each segment is three 188-byte packets, so 564 bytes, and its characters are all single-byte
     * in UTF-8.
     */
    private static final int SEGMENT = 3 * 188;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalOrigin origin;
    private DRMAgentImpl agent;
    private DownloadManager manager;
    /**
     * The ContextWrapper has no base, and it returns itself as the application context, so the
     * agent can be built without an Android runtime.
     */
    private final Context context = new ContextWrapper(null) {
        @Override
        public Context getApplicationContext() {
            return this;
        }
    };

    @Before
    public void setUp() throws Exception {
        // The cache is pointed at the temporary folder and cleared before the agent is built, so
        // every test starts with nothing cached.
        CacheManager.cacheDir = new File(tmp.getRoot(), "cache").getPath();
        CacheManager.clearCache();
        origin = new LocalOrigin();
        origin.put("/master.m3u8", M3U8, "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"audio/en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"aud\"\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720,AUDIO=\"aud\"\nhi/index.m3u8\n");
        // All three renditions share the same media playlist naming a.ts and b.ts. Their bodies
        // are seeded with the first and second letters of the directory, for example 'h' and 'i'
        // for hi, so each cached copy can be matched to its own origin file.
        for (String dir : new String[] {"low", "hi", "audio"}) {
            origin.put("/" + dir + (dir.equals("audio") ? "/en.m3u8" : "/index.m3u8"), M3U8,
                    "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\na.ts\n#EXTINF:6.0,\nb.ts\n#EXT-X-ENDLIST\n");
            origin.put("/" + dir + "/a.ts", "video/mp2t", segment(dir.charAt(0)));
            origin.put("/" + dir + "/b.ts", "video/mp2t", segment(dir.charAt(1)));
        }
        agent = new DRMAgentImpl(context, true);
        manager = agent.getDownloadManager();
    }

    @After
    public void tearDown() {
        origin.stop();
        agent.release();
    }

    /** Opens the content and asks for a download of the high variant with English audio. */
    private DRMContent open(String path, boolean headless, int bitrate, Events events) throws Exception {
        // The headless setting is written back into the agent before the content is opened.
        DRMAgentConfiguration configuration = agent.getDRMAgentConfiguration();
        configuration.setUseHeadlessHLS(headless);
        agent.setDRMAgentConfiguration(configuration);
        DRMContent content = agent.getDRMContent(URI.create(origin.url(path).toString()),
                DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.PLAYREADY);
        // A bitrate of 2000000 matches the hi variant of the master playlist; 123 matches no
        // variant, which one test uses to force an error.
        content.setDownloadAndPlayRequest(new DRMContent.DownloadAndPlayRequest(
                new DRMContent.VideoQualityLevel(DRMContent.VideoProfile.UNKNOWN, DRMContent.VideoProfileLevel.UNKNOWN,
                        bitrate, 0, 0, null),
                Collections.singletonList(new DRMContent.AudioTrack("English", "en")), null));
        content.setDownloadEventListener(events);
        return content;
    }

    /**
     * The key is built from the master playlist URL together with the segment's full URL.
     */
    private boolean cached(String path) throws Exception {
        return CacheManager.isCached(ContentProvider.makeCacheKey(origin.url("/master.m3u8"), origin.url(path).toString()));
    }

    private byte[] cachedBytes(String path) throws Exception {
        return CacheManager.loadMediaContent(ContentProvider.makeCacheKey(origin.url("/master.m3u8"),
                origin.url(path).toString())).getData();
    }

    /**
     * The expected bytes are read from the origin's map, so they follow whatever a test put there.
     */
    private byte[] originBytes(String path) throws Exception {
        return origin.files.get(path)[1].getBytes("UTF-8");
    }

    @Test(timeout = 20000)
    public void downloadsContentIntoTheCache() throws Exception {
        origin.chunked = true; // no Content-Length: the sizes are what was stored
        Events events = new Events();
        DRMContent content = open("/master.m3u8", false, 2000000, events);
        URI uri = content.getOriginalContentURI();

        UUID id = manager.download(content);
        assertEquals(content.getDownloadAndPlayIdentifier(), id);
        events.stopped.await();

        // Only the two video segments are counted, and the complete event reports 2 * 564 = 1128
        // bytes, although the audio segments are cached as well.
        assertEquals("[started 0/2, segment 0 1/2, segment 1 2/2, complete 2 " + 2 * SEGMENT + ", stopped 2/2]",
                events.log.toString());
        for (String path : new String[] {"/hi/a.ts", "/hi/b.ts", "/audio/a.ts", "/audio/b.ts"}) {
            assertArrayEquals(path, originBytes(path), cachedBytes(path));
        }
        // The low variant was not requested, so none of its segments were cached and the origin
        // saw no GET for them.
        assertFalse(cached("/low/a.ts") || cached("/low/b.ts"));
        assertEquals(0, origin.hits("/low/a.ts"));
        // A download with no playback leaves the content OPEN once it stops, and the manager lists
        // nothing as downloading.
        assertEquals(DRMContentState.OPEN, content.getDRMContentState());
        assertTrue(manager.retrieveDownloadingDRMContent().isEmpty());

        List<DRMCacheInfo> infos = manager.retrieveDRMCacheInfo();
        assertEquals(1, infos.size());
        DRMCacheInfo info = infos.get(0);
        assertEquals(uri, info.getContentUri());
        assertEquals(DRMCacheState.COMPLETE, info.getState());
        assertEquals(2000000, info.getVideoQualityLevel().getBitrate());
        assertEquals(720, info.getVideoQualityLevel().getHeight());
        assertEquals("English", info.getAudioTracks().get(0).getName());
        // The total size counts the video and audio segments: 4 * 564 = 2256.
        assertEquals(4 * SEGMENT, info.getTotalSize());
        DRMCacheStatus status = manager.retrieveDRMCacheStatus();
        assertEquals(1, status.getItemCount());
        // The cache size is asserted to be larger than the 2256 payload bytes, so the cache holds
        // more than segment data.
        assertTrue(status.getCacheSize() > 4 * SEGMENT);
        assertEquals(DRMCacheState.COMPLETE, manager.isCached(uri));

        // a new agent opens the downloaded content again
        agent.release();
        // The new agent reads the same static cache directory, so the download must be found from
        // what is already stored.
        agent = new DRMAgentImpl(context, true);
        manager = agent.getDownloadManager();
        assertEquals(DRMScheme.CLEARTEXT, agent.getDRMContent(uri, DRMContentFormat.HTTP_LIVE_STREAMING,
                DRMScheme.PLAYREADY).getDRMScheme());
        assertEquals(DRMCacheState.COMPLETE, manager.isCached(uri));

        // The first clear removes the content and returns true; the second finds nothing and
        // returns false.
        assertTrue(manager.clearCachedData(uri));
        assertEquals(DRMCacheState.NONE, manager.isCached(uri));
        assertFalse(cached("/hi/a.ts") || cached("/audio/b.ts"));
        assertFalse(manager.clearCachedData(uri));
    }

    /** With the origin gone, a new agent opens the downloaded content and plays it through its proxy. */
    @Test(timeout = 30000)
    public void downloadedContentPlaysWithoutTheOrigin() throws Exception {
        Events events = new Events();
        DRMContent content = open("/master.m3u8", false, 2000000, events);
        URI uri = content.getOriginalContentURI();
        manager.download(content);
        events.stopped.await();
        // The origin is stopped before the new agent exists, so every later reply has to come from
        // the cache.
        origin.stop();
        agent.release();

        agent = new DRMAgentImpl(context, true);
        manager = agent.getDownloadManager();
        URL proxy = new URL(open("/master.m3u8", true, 2000000, new Events()).getPlaybackUrl());
        // names lists the master's audio URI first, then low, then hi. The loop takes index 2 * i,
        // so i = 0 gives index 0 (audio) and i = 1 gives index 2 (hi), matching dirs.
        List<String> playlists = names(text(proxy));
        String[] dirs = {"audio", "hi"};
        for (int i = 0; i < 2; i++) {
            // Names in the proxy's playlists are resolved against the proxy URL, so each segment
            // request goes back through the proxy.
            List<String> segments = names(text(new URL(proxy, playlists.get(2 * i))));
            for (int j = 0; j < 2; j++) {
                String path = "/" + dirs[i] + "/" + "ab".charAt(j) + ".ts";
                assertArrayEquals(path, originBytes(path), (byte[]) get(new URL(proxy, segments.get(j)))[1]);
            }
        }

        // clearing the content drops the playlists it kept
        assertTrue(manager.clearCachedData(uri));
        // The low variant's playlist is checked too, although none of its segments were
        // downloaded.
        for (String path : new String[] {"/master.m3u8", "/hi/index.m3u8", "/low/index.m3u8", "/audio/en.m3u8"}) {
            assertFalse(path, CacheManager.isCached(MediaPlaylist.cacheKey(origin.url(path))));
        }
    }

    @Test(timeout = 20000)
    public void cancelsOneDownload() throws Exception {
        // The hold stalls the GET of the second segment, so the download sits between segments
        // while the test waits on the segment latch.
        origin.holds.put("/hi/b.ts", new CountDownLatch(1));
        Events events = new Events();
        DRMContent content = open("/master.m3u8", false, 2000000, events);
        UUID id = manager.download(content);
        events.segment.await();

        assertEquals(Collections.singletonList(content), manager.retrieveDownloadingDRMContent());
        assertEquals(DRMContentState.DOWNLOADING, content.getDRMContentState());
        try {
            // While a download runs, starting it again and clearing its cache are both refused
            // with INVALID_STATE.
            manager.download(content);
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.INVALID_STATE, e.getDRMError());
        }
        try {
            manager.clearCachedData(content.getOriginalContentURI());
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.INVALID_STATE, e.getDRMError());
        }

        // Cancel returns true for a running download and false for one already gone. The log ends
        // in stopped 1/2 with no complete, and the held GET is released later when tearDown stops
        // the origin.
        assertTrue(manager.cancelDownload(id));
        assertEquals("[started 0/2, segment 0 1/2, stopped 1/2]", events.log.toString());
        assertTrue(manager.retrieveDownloadingDRMContent().isEmpty());
        assertEquals(DRMContentState.CLOSED, content.getDRMContentState());
        assertEquals(DRMCacheState.PARTIAL, manager.isCached(content.getOriginalContentURI()));
        assertFalse(manager.cancelDownload(id));
    }

    @Test(timeout = 20000)
    public void cancelsAllPendingDownloads() throws Exception {
        // The hold keeps both downloads before their first segment. The second URL differs only in
        // its query, which the origin ignores when it matches the path, so the same files are
        // downloaded under two different contents.
        origin.holds.put("/hi/a.ts", new CountDownLatch(1));
        Events first = new Events();
        Events second = new Events();
        DRMContent one = open("/master.m3u8", false, 2000000, first);
        DRMContent two = open("/master.m3u8?copy", false, 2000000, second);
        manager.download(one);
        manager.download(two);
        assertEquals(2, manager.retrieveDownloadingDRMContent().size());

        // The method returns how many downloads it cancelled, 2 here and 0 on the next call, and
        // each download logs stopped 0/2.
        assertEquals(2, manager.cancelAllPendingDownloads());
        assertEquals("[started 0/2, stopped 0/2]", first.log.toString());
        assertEquals("[started 0/2, stopped 0/2]", second.log.toString());
        assertTrue(manager.retrieveDownloadingDRMContent().isEmpty());
        assertEquals(DRMContentState.CLOSED, one.getDRMContentState());
        assertEquals(DRMContentState.CLOSED, two.getDRMContentState());
        assertEquals(0, manager.cancelAllPendingDownloads());
    }

    /**
     * The player asks the proxy for the first segment while the download is fetching it: the proxy
     * waits and serves the copy the download cached; the origin serves each segment once.
     */
    @Test(timeout = 30000)
    public void downloadAndPlayServesSegmentsFromTheCache() throws Exception {
        CountDownLatch hold = new CountDownLatch(1);
        origin.holds.put("/hi/a.ts", hold);
        Events events = new Events();
        DRMContent content = open("/master.m3u8", true, 2000000, events);
        manager.download(content);
        // A headless content that is being downloaded reports OPEN_AND_DOWNLOADING.
        assertEquals(DRMContentState.OPEN_AND_DOWNLOADING, content.getDRMContentState());
        // The loop polls until the download's GET of the first segment has reached the origin and
        // is being held there.
        while (origin.hits("/hi/a.ts") == 0) {
            Thread.sleep(20);
        }

        final URL proxy = new URL(content.getPlaybackUrl());
        List<String> playlists = names(text(proxy));
        // Index 2 of the master's names is the hi variant's playlist.
        final List<String> segments = names(text(new URL(proxy, playlists.get(2))));
        ExecutorService player = Executors.newSingleThreadExecutor();
        Future<Object[]> first = player.submit(() -> get(new URL(proxy, segments.get(0))));
        // The pause lets the proxy request start, and the reply must still be pending while the
        // origin holds the download's fetch.
        Thread.sleep(300);
        assertFalse(first.isDone());
        hold.countDown();
        Object[] reply = first.get(15, TimeUnit.SECONDS);
        player.shutdown();

        assertEquals(200, reply[0]);
        assertArrayEquals(originBytes("/hi/a.ts"), (byte[]) reply[1]);
        events.stopped.await();
        assertTrue(events.log.toString(), events.log.contains("complete 2 " + 2 * SEGMENT));
        reply = get(new URL(proxy, segments.get(1)));
        assertArrayEquals(originBytes("/hi/b.ts"), (byte[]) reply[1]);
        // One hit for each segment shows that the proxy served both from the download's cached
        // copies and never fetched them itself.
        assertEquals(1, origin.hits("/hi/a.ts"));
        assertEquals(1, origin.hits("/hi/b.ts"));
    }

    /**
     * The player asks for a segment the download has not reached: the proxy fetches it itself, and
     * the download, finding it being fetched, caches it once the proxy is done.
     */
    @Test(timeout = 30000)
    public void segmentAskedAheadOfTheDownloadIsStillCached() throws Exception {
        // One latch holds the download on the first segment, and the other holds the proxy's fetch
        // of the second segment.
        CountDownLatch first = new CountDownLatch(1);
        CountDownLatch second = new CountDownLatch(1);
        origin.holds.put("/hi/a.ts", first);
        origin.holds.put("/hi/b.ts", second);
        Events events = new Events();
        DRMContent content = open("/master.m3u8", true, 2000000, events);
        manager.download(content);
        while (origin.hits("/hi/a.ts") == 0) {
            Thread.sleep(20);
        }

        final URL proxy = new URL(content.getPlaybackUrl());
        final List<String> segments = names(text(new URL(proxy, names(text(proxy)).get(2))));
        ExecutorService player = Executors.newSingleThreadExecutor();
        Future<Object[]> ahead = player.submit(() -> get(new URL(proxy, segments.get(1))));
        // The loop polls until the proxy's GET of the second segment is held at the origin.
        while (origin.hits("/hi/b.ts") == 0) {
            Thread.sleep(20);
        }
        // The first segment is released while the proxy's fetch is still held, and the pause lets
        // the download reach the second segment while that fetch is in flight.
        first.countDown();
        Thread.sleep(300);
        second.countDown();
        assertArrayEquals(originBytes("/hi/b.ts"), (byte[]) ahead.get(15, TimeUnit.SECONDS)[1]);
        player.shutdown();
        events.stopped.await();

        // The log matches an undisturbed download, so the segment the proxy fetched is still
        // counted and cached by the download.
        assertEquals("[started 0/2, segment 0 1/2, segment 1 2/2, complete 2 " + 2 * SEGMENT + ", stopped 2/2]",
                events.log.toString());
        assertArrayEquals(originBytes("/hi/b.ts"), cachedBytes("/hi/b.ts"));
    }

    /** A quality level the content lacks fails the download before it starts, and frees the manager. */
    @Test(timeout = 20000)
    public void missingQualityLevelIsAnErrorAndTheManagerGoesOn() throws Exception {
        Events events = new Events();
        // With no variant at 123, the only event is the error: there is no started or stopped, the
        // state stays OPEN, and nothing is left to cancel.
        DRMContent content = open("/master.m3u8", false, 123, events);

        manager.download(content);
        events.error.await();

        assertEquals("[error CACHE_CONSISTENCY_ERROR]", events.log.toString());
        assertTrue(manager.retrieveDownloadingDRMContent().isEmpty());
        assertEquals(DRMContentState.OPEN, content.getDRMContentState());
        assertEquals(0, manager.cancelAllPendingDownloads());
    }

    /** A segment the origin lacks fails each retry; the download gives up with the HTTP error. */
    @Test(timeout = 20000)
    public void missingSegmentEndsTheDownloadAfterTheRetries() throws Exception {
        // Without the second hi segment, every retry gets a 404 from the origin.
        origin.files.remove("/hi/b.ts");
        Events events = new Events();
        DRMContent content = open("/master.m3u8", false, 2000000, events);

        manager.download(content);
        events.stopped.await();

        // The error comes before stopped, and only the first segment is counted.
        assertEquals("[started 0/2, segment 0 1/2, error IO_HTTP_ERROR_NOT_FOUND, stopped 1/2]", events.log.toString());
        assertEquals(DRMCacheState.PARTIAL, manager.isCached(content.getOriginalContentURI()));
    }

    /** A helper that was stopped downloads the content when it is started. */
    @Test(timeout = 20000)
    public void helperStartedAfterAStopDownloads() throws Exception {
        DRMContentImpl content = (DRMContentImpl) open("/master.m3u8", false, 2000000, new Events());
        final CountDownLatch stopped = new CountDownLatch(1);
        // The helper is built directly, without the manager. Its task gets default DownloadOptions
        // and the content's media playlist, and the assertion checks the low variant's segment.
        DownloadAndPlayHelper helper = new DownloadAndPlayHelper(content, new HlsDownloadSource(),
                new HlsDownloadTask(new DownloadOptions(), content.getMediaPlaylist()), new DownloadListener() {
                    public void onDownloadStarted(int cachedSegments, int totalSegments, int cachedSize) { }
                    public void onSegmentCached(int index, int cachedSegments, int totalSegments, int cachedSize) { }
                    public void onDownloadCompleted(int totalSegments, int cachedSize) { }
                    public void onDownloadError(DRMError error) { }
                    public void onDownloadStopped(int cachedSegments, int totalSegments, int cachedSize) {
                        stopped.countDown();
                    }
                }, 1);
        // Calling stop before startDownload is the order under test, and the download must still
        // run to the end.
        helper.stop();
        helper.startDownload();
        stopped.await();

        assertTrue(helper.completed.get());
        assertArrayEquals(originBytes("/low/b.ts"), cachedBytes("/low/b.ts"));
    }

    /** A segment that the origin serves with no content type is cached, without an error. */
    @Test
    public void segmentWithoutAContentTypeIsCached() throws Exception {
        // Re-putting the body with a null type makes the origin send no Content-Type header.
        origin.put("/hi/a.ts", null, origin.files.get("/hi/a.ts")[1]);
        String url = origin.url("/hi/a.ts").toString();
        // The fragment downloader is called directly, with a target keyed like the download's own
        // segments.
        new HttpFragmentDownloader().cacheFragment(new HttpTarget(ContentProvider.makeCacheKey(origin.url("/master.m3u8"),
                url), "a.ts", url, -1, 0), new QOSInfo.MediaFragment());
        assertArrayEquals(originBytes("/hi/a.ts"), cachedBytes("/hi/a.ts"));
    }

    @Test
    public void contentThatIsNotDownloadAndPlayIsRefused() throws Exception {
        DRMContent content = open("/master.m3u8", false, 2000000, new Events());
        // Without a download-and-play request, download throws INVALID_STATE at once instead of
        // reporting an error later.
        content.setDownloadAndPlayRequest(null);
        try {
            manager.download(content);
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.INVALID_STATE, e.getDRMError());
        }
    }

    private static class Events implements DownloadManager.DownloadEventListener {

        /**
         * Events arrive on download threads while the test reads the log, so a copy-on-write list
         * is used.
         */
        final List<String> log = new CopyOnWriteArrayList<String>();
        /**
         * Each latch opens at its first event, so a test waits only for the first segment, stop or
         * error.
         */
        final CountDownLatch segment = new CountDownLatch(1);
        final CountDownLatch stopped = new CountDownLatch(1);
        final CountDownLatch error = new CountDownLatch(1);

        @Override
        public void error(DRMContent content, DRMError e) {
            log.add("error " + e);
            error.countDown();
        }

        @Override
        public void started(DRMContent content, int cachedSegments, int totalSegments, int cachedSize) {
            log.add("started " + cachedSegments + "/" + totalSegments);
        }

        @Override
        public void segmentDownloaded(DRMContent content, int cachedSegments, int totalSegments, int cachedSize, int segmentIndex) {
            log.add("segment " + segmentIndex + " " + cachedSegments + "/" + totalSegments);
            segment.countDown();
        }

        @Override
        public void complete(DRMContent content, int totalSegments, int cachedSize) {
            log.add("complete " + totalSegments + " " + cachedSize);
        }

        @Override
        public void stopped(DRMContent content, int cachedSegments, int totalSegments, int cachedSize) {
            log.add("stopped " + cachedSegments + "/" + totalSegments);
            stopped.countDown();
        }
    }

}
