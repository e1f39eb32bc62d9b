/*
 * Exercises the agent's headless HLS mode: once it is switched on, opening a clear master playlist
 * from a local origin yields a content whose playback URL points at the agent's loopback proxy.
 * Tests fetch the rewritten master through that proxy, then each rewritten media playlist, then
 * each segment, and compare the bytes with what the origin holds. Errors the agent reports pass
 * through a callback listener into a list. That way a failed origin fetch can be checked both as
 * the proxy's HTTP status and as the reported error.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.hls;

import static com.obmelia.drmagent.v2.internal.LocalOrigin.get;
import static com.obmelia.drmagent.v2.internal.LocalOrigin.names;
import static com.obmelia.drmagent.v2.internal.LocalOrigin.segment;
import static com.obmelia.drmagent.v2.internal.LocalOrigin.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;

import com.obmelia.drmagent.v2.AbstractDRMCallbackListener;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.LocalOrigin;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A clear HLS stream from a local origin, played as a separate player would: through the agent's
 * loopback proxy. The agent is made licensed by the test itself, since the native core refuses
 * every licence.
 */
public class HeadlessHlsTest {

    private static final String M3U8 = "application/vnd.apple.mpegurl";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalOrigin origin;
    private DRMAgentImpl agent;
    /**
     * Each entry is the error name and the content URL joined by a space, the form the
     * missing-segment test compares.
     */
    private final List<String> errors = new ArrayList<String>();

    @Before
    public void setUp() throws Exception {
        CacheManager.cacheDir = tmp.getRoot().getPath();
        origin = new LocalOrigin();
        // A wrapper over a null base whose getApplicationContext returns the wrapper itself, so
        // the agent gets a context with no real application behind it.
        Context context = new ContextWrapper(null) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        agent = new DRMAgentImpl(context, true);
        // The flag is set on the configuration read from the agent and then handed back through
        // the setter.
        DRMAgentConfiguration configuration = agent.getDRMAgentConfiguration();
        configuration.setUseHeadlessHLS(true);
        agent.setDRMAgentConfiguration(configuration);
        agent.addDRMCallbackListener(new AbstractDRMCallbackListener() {
            @Override
            public void errorReceived(DRMError error, URI contentUrl) {
                errors.add(error + " " + contentUrl);
            }
        });
    }

    @After
    public void tearDown() {
        agent.release();
        origin.stop();
    }

    private void putMedia(String path, String endList, String... segments) {
        // Every segment lasts 6.0 s; endList is "#EXT-X-ENDLIST\n" for an on-demand playlist or ""
        // to leave it open, which is live.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXT-X-MEDIA-SEQUENCE:0\n");
        for (String s : segments) {
            playlist.append("#EXTINF:6.0,\n").append(s).append('\n');
        }
        origin.put(path, M3U8, playlist.append(endList).toString());
    }

    private void putMaster() {
        // The audio rendition comes before the variants, so the proxied master lists its names as
        // audio, then low, then hi.
        origin.put("/master.m3u8", M3U8, "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",URI=\"audio/en.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"aud\"\nlow/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,AUDIO=\"aud\"\nhi/index.m3u8\n");
    }

    private DRMContent open() throws Exception {
        return agent.getDRMContent(URI.create(origin.url("/master.m3u8").toString()),
                DRMContentFormat.HTTP_LIVE_STREAMING, DRMScheme.PLAYREADY);
    }

    @Test
    public void playsClearStreamThroughTheProxy() throws Exception {
        putMaster();
        putMedia("/low/index.m3u8", "#EXT-X-ENDLIST\n", "a.ts", "b.ts");
        putMedia("/hi/index.m3u8", "#EXT-X-ENDLIST\n", "a.ts", "b.ts");
        putMedia("/audio/en.m3u8", "#EXT-X-ENDLIST\n", "a.ts");
        for (String dir : new String[] {"low", "hi", "audio"}) {
            // Each body is built from one character of the folder name (l/o, h/i, a/u), so every
            // segment's bytes differ and a wrong mapping shows up.
            origin.put("/" + dir + "/a.ts", "video/mp2t", segment(dir.charAt(0)));
            origin.put("/" + dir + "/b.ts", "video/mp2t", segment(dir.charAt(1)));
        }

        DRMContent content = open();
        // Nothing is encrypted, so the content reports cleartext even though PlayReady was asked
        // for.
        assertEquals(DRMScheme.CLEARTEXT, content.getDRMScheme());
        assertFalse(content.isLive());
        URL proxy = new URL(content.getPlaybackUrl());
        assertEquals("127.0.0.1", proxy.getHost());

        String master = text(proxy);
        assertTrue(master, master.startsWith("#EXTM3U\n"));
        assertTrue(master, master.contains("#EXT-X-STREAM-INF:BANDWIDTH=800000,AUDIO=\"aud\"\n"));
        // The origin's playlist names must not appear in the proxied master.
        assertFalse(master, master.contains("index.m3u8"));
        List<String> playlists = names(master);
        assertEquals(3, playlists.size());
        String[] dirs = {"audio", "low", "hi"};
        for (int i = 0; i < 3; i++) {
            // The proxied names are relative and are resolved against the proxy's master URL.
            String media = text(new URL(proxy, playlists.get(i)));
            // EXTINF values pass through unrounded in this mode.
            assertTrue(media, media.contains("#EXTINF:6.0,\n") && media.endsWith("#EXT-X-ENDLIST\n"));
            assertFalse(media, media.contains("\na.ts") || media.contains("\nb.ts"));
            List<String> names = names(media);
            assertEquals(dirs[i].equals("audio") ? 1 : 2, names.size());
            for (int j = 0; j < names.size(); j++) {
                Object[] reply = get(new URL(proxy, names.get(j)));
                // j = 0 and j = 1 map to a.ts and b.ts.
                String path = "/" + dirs[i] + "/" + "ab".charAt(j) + ".ts";
                assertEquals(path, 200, reply[0]);
                // reply[0] is the status and reply[1] the body bytes; origin.files holds each body
                // as element 1.
                assertArrayEquals(path, origin.files.get(path)[1].getBytes("UTF-8"), (byte[]) reply[1]);
            }
        }
        assertTrue(errors.toString(), errors.isEmpty());
        // the screen looks the content up again: it is the one opened
        assertTrue(content == open());
    }

    @Test
    public void segmentMissingAtTheOriginIsAnErrorAnswerAndReported() throws Exception {
        putMaster();
        putMedia("/low/index.m3u8", "#EXT-X-ENDLIST\n", "gone.ts");

        DRMContent content = open();
        URL proxy = new URL(content.getPlaybackUrl());
        // Name 1 in the proxied master is the low playlist, since the audio rendition is name 0.
        String media = text(new URL(proxy, names(text(proxy)).get(1)));
        Object[] reply = get(new URL(proxy, names(media).get(0)));

        // A segment the origin answers with 404 comes back from the proxy as 502, and the listener
        // gets IO_HTTP_ERROR_NOT_FOUND with the origin's segment URL.
        assertEquals(502, reply[0]);
        assertEquals("[IO_HTTP_ERROR_NOT_FOUND " + origin.url("/low/gone.ts") + "]", errors.toString());
    }

    @Test
    public void livePlaylistIsReportedLive() throws Exception {
        putMaster();
        // Leaving the end-list tag off the low playlist is enough for the content to report live.
        putMedia("/low/index.m3u8", "", "a.ts", "b.ts");

        assertTrue(open().isLive());
    }
}
