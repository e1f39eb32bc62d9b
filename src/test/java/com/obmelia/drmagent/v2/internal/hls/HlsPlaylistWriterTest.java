/*
 * Checks how HlsPlaylistWriter rewrites playlists while MediaPlaylist parses them from a local
 * origin. Every URI in the output is replaced by a generated name. MediaUrlMapper resolves that
 * name back to the absolute origin URL and, for segments, to an entry with sequence, byte range,
 * duration and start time. Other tags are copied, with bandwidths scaled, durations optionally
 * rounded and variants filtered by the quality levels given. The parsed playlist also keeps its
 * own model of variants and renditions alongside the written bytes.
 */
package com.obmelia.drmagent.v2.internal.hls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.LocalOrigin;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaUrlMapper;

import java.util.Collections;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HlsPlaylistWriterTest {

    private static final String M3U8 = "application/vnd.apple.mpegurl";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalOrigin origin;

    @Before
    public void setUp() throws Exception {
        CacheManager.cacheDir = tmp.getRoot().getPath();
        origin = new LocalOrigin();
    }

    @After
    public void tearDown() {
        origin.stop();
    }

    @Test
    public void rewritesMasterPlaylistLeavingOutExcludedLevels() throws Exception {
        // The high variant is listed by absolute URL and the low one relatively, so both kinds of
        // URI go through the writer.
        String hi = origin.url("/hi/index.m3u8").toString();
        origin.put("/master.m3u8", M3U8, "#EXTM3U\n"
                + "#EXT-X-VERSION:4\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"audio/en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"sub\",NAME=\"Espanol\",LANGUAGE=\"es\",URI=\"subs/es.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360,AUDIO=\"aud\"\n"
                + "low/index.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\"\n"
                + hi + "\n");
        origin.put("/hi/index.m3u8", M3U8, "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\na.ts\n");

        // The writer is keyed by a content UUID, which the segment test reads back from the mapped
        // entries.
        HlsPlaylistWriter writer = new HlsPlaylistWriter(UUID.randomUUID());
        // Scales every BANDWIDTH written: 2000000 × 0.5 = 1000000 on the kept variant.
        writer.setBandwidthScale(0.5f);
        // Only one quality level, at 2000000, is given, and the output keeps only the 2000000
        // variant, so the 800000 variant and its URI line are dropped.
        writer.setQualityLevels(Collections.singletonList(new DRMContent.VideoQualityLevel(
                DRMContent.VideoProfile.UNKNOWN, DRMContent.VideoProfileLevel.UNKNOWN, 2000000, 0, 0, "hi")));
        // With false the playlist is parsed by the explicit parse(writer) call that follows.
        MediaPlaylist master = new MediaPlaylist(origin.url("/master.m3u8"), false);
        master.parse(writer);

        String[] lines = new String(writer.getPlaylistBytes(), "UTF-8").split("\n");
        // Six lines: the header, the version, the two renditions, and one STREAM-INF with its URI.
        assertEquals(6, lines.length);
        assertEquals("#EXTM3U", lines[0]);
        assertEquals("#EXT-X-VERSION:4", lines[1]);
        assertTrue(lines[2], lines[2].matches(
                "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"aud\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"media\\d+\\.m3u8\""));
        // The rendition's relative URI is resolved against the master's URL before it is mapped.
        assertEquals(origin.url("/audio/en.m3u8").toString(), MediaUrlMapper.getUrl(lines[2].split("URI=\"")[1].replace("\"", "")));
        // Naming is repeatable: createUniqueName for the same URL and extension yields the name
        // the writer used.
        assertTrue(lines[3], lines[3].endsWith(",LANGUAGE=\"es\",URI=\"" + MediaUrlMapper.createUniqueName(origin.url("/subs/es.m3u8").toString(), "m3u8") + "\""));
        // Attributes other than BANDWIDTH are copied as written.
        assertEquals("#EXT-X-STREAM-INF:BANDWIDTH=1000000,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"aud\"", lines[4]);
        assertEquals(hi, MediaUrlMapper.getUrl(lines[5]));
        assertTrue(lines[5].endsWith(".m3u8"));

        // variant is false for a master playlist and true for a media playlist, as the next test
        // shows; the dropped variant is not counted.
        assertFalse(master.variant);
        assertEquals(1, master.getVariants().size());
        assertEquals("English", master.getAudioTracks().get(0).getName());
        assertEquals("es", master.getSubtitleTracks().get(0).getLanguage());
        MediaPlaylist variant = master.getVariants().get(0);
        variant.parse();
        // The hi playlist has no end-list tag, so it parses as live.
        assertTrue(variant.isLive());
    }

    @Test
    public void rewritesMediaPlaylistRegisteringEachSegment() throws Exception {
        origin.put("/vod/index.m3u8", M3U8, "#EXTM3U\n"
                + "#EXT-X-TARGETDURATION:10\n"
                + "#EXT-X-MEDIA-SEQUENCE:7\n"
                + "#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x01\n"
                + "#EXTINF:9.6,first\n"
                + "s7.ts\n"
                + "#EXT-X-DISCONTINUITY\n"
                + "#EXTINF:4.2,\n"
                + "#EXT-X-BYTERANGE:1@23\n"
                + "all.ts\n"
                + "#EXTINF:4.2,\n"
                + "#EXT-X-BYTERANGE:12@3\n"
                + "all.ts\n"
                + "#EXT-X-ENDLIST\n");
        UUID id = UUID.randomUUID();
        HlsPlaylistWriter writer = new HlsPlaylistWriter(id);
        // Rounds the written EXTINF values to whole seconds (9.6 → 10, 4.2 → 4), while the mapped
        // entries keep the exact values.
        writer.setRoundDurations(true);
        MediaPlaylist playlist = new MediaPlaylist(origin.url("/vod/index.m3u8"), false);
        playlist.parse(writer);

        String[] lines = new String(writer.getPlaylistBytes(), "UTF-8").split("\n");
        // null marks the generated segment names, which are checked through MediaUrlMapper below;
        // the key URI is made absolute but not renamed.
        String[] expected = {"#EXTM3U", "#EXT-X-TARGETDURATION:10", "#EXT-X-MEDIA-SEQUENCE:7",
                "#EXT-X-PLAYLIST-TYPE:VOD", "#EXT-X-KEY:METHOD=AES-128,URI=\"" + origin.url("/vod/key.bin") + "\",IV=0x01",
                "#EXTINF:10,first", null, "#EXT-X-DISCONTINUITY", "#EXTINF:4,", null,
                "#EXTINF:4,", null, "#EXT-X-ENDLIST"};
        assertEquals(expected.length, lines.length);
        for (int i = 0; i < expected.length; i++) {
            if (expected[i] != null) {
                assertEquals(expected[i], lines[i]);
            }
        }
        assertTrue(playlist.variant);
        assertFalse(playlist.isLive());

        MediaUrlMapper.MediaEntry first = MediaUrlMapper.getMedia(lines[6]);
        assertEquals(origin.url("/vod/s7.ts").toString(), first.url);
        assertEquals(id, first.contentId);
        // Sequence numbers start at MEDIA-SEQUENCE 7 and rise by one per segment: 7, 8, 9.
        assertEquals(7, first.sequence);
        assertEquals(9.6, first.duration, 1e-9);
        assertEquals("video/mp2t", first.contentType);

        // The same all.ts listed twice gets two names, one for each byte range.
        assertNotEquals(lines[9], lines[11]);
        MediaUrlMapper.MediaEntry second = MediaUrlMapper.getMedia(lines[9]);
        MediaUrlMapper.MediaEntry third = MediaUrlMapper.getMedia(lines[11]);
        assertEquals(origin.url("/vod/all.ts").toString(), third.url);
        assertEquals(MediaUrlMapper.MediaType.MEDIA_SEGMENT, third.type);
        assertEquals(8, second.sequence);
        // BYTERANGE n@o means length n at offset o, so 1@23 is one byte at offset 23.
        assertEquals(23, second.rangeOffset);
        assertEquals(1, second.rangeLength);
        assertEquals(9, third.sequence);
        assertEquals(3, third.rangeOffset);
        assertEquals(12, third.rangeLength);
        // Start time sums the unrounded durations before the segment: 9.6 + 4.2 = 13.8 s = 13800
        // ms, not the 14000 that the rounded values would give.
        assertEquals(13800, third.startTime);
    }

    @Test
    public void refusesSomethingThatIsNotAPlaylist() throws Exception {
        origin.put("/bad.m3u8", M3U8, "<html>moved</html>");
        try {
            // With true the constructor reads the body at once, so an HTML page fails right there
            // as a parse error.
            new MediaPlaylist(origin.url("/bad.m3u8"), true);
            fail();
        } catch (DRMAgentException e) {
            assertEquals(DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e.getDRMError());
        }
    }
}
