/*
 * Drives the agent's media player end to end against a local HTTP origin that serves an HLS master
 * playlist and a three-segment video playlist. Each test opens its content through one agent that
 * is made lazily, then builds the player with create(). create() hooks every listener so that its
 * calls land in a shared list, each tagged with whether it ran off the main thread. The test then
 * steps Robolectric's main looper, either by polling in real time in await() for asynchronous
 * callbacks or by advance() for playback time. Track checks reach past the player into its engine
 * to see which track each renderer really has selected.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.LocalOrigin;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.mediaplayer.AbstractMediaPlayer;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The agent's own player for an HLS content opened from a loopback origin, over the engine
 * stand-in: 2 audio tracks, 1 subtitle track, 3 segments of 4 s. The agent is made licensed by
 * the test itself, since the native core refuses every licence.
 */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerFactoryTest {

    /**
     * The MIME type the origin serves every playlist with.
     */
    private static final String M3U8 = "application/vnd.apple.mpegurl";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private LocalOrigin origin;
    private DRMAgentImpl agent;
    private DRMContentImpl content;
    private AbstractMediaPlayer player;
    /**
     * A copy-on-write list, because listeners may append from the player's threads while the test
     * thread reads it in await() and in assertions.
     */
    private final List<String> calls = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        // The cache directory is a static field, so each test points it at its own temporary
        // folder before any agent or content is made.
        CacheManager.cacheDir = tmp.getRoot().getPath();
        origin = new LocalOrigin();
        // A master with two audio renditions, one subtitle rendition and one variant naming both
        // groups; the track tests rely on this order.
        origin.put("/master.m3u8", M3U8, "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",DEFAULT=YES,URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Espanol\",LANGUAGE=\"es\",URI=\"es.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=SUBTITLES,GROUP-ID=\"s\",NAME=\"Subs\",LANGUAGE=\"es\",URI=\"subs.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=800000,CODECS=\"avc1.4d401f,mp4a.40.2\",AUDIO=\"a\",SUBTITLES=\"s\"\n"
                + "video.m3u8\n");
        // Three 4 s segments and an end-list tag, so a prepared duration of 3 × 4000 = 12000 ms.
        origin.put("/video.m3u8", M3U8, "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXT-X-PLAYLIST-TYPE:VOD\n"
                + "#EXTINF:4,\n0.ts\n#EXTINF:4,\n1.ts\n#EXTINF:4,\n2.ts\n#EXT-X-ENDLIST\n");
        // Opening here creates the agent, which tearDown therefore always has to release.
        content = open("/master.m3u8");
    }

    @After
    public void tearDown() {
        // Null when a test released the player itself and cleared the field, so it is not released
        // twice.
        if (player != null) {
            player.release();
        }
        agent.release();
        origin.stop();
    }

    private DRMContentImpl open(String path) throws Exception {
        // Made once and kept, so contents opened later in a test (radio, live) come from the same
        // agent that setUp made.
        if (agent == null) {
            agent = new DRMAgentImpl(RuntimeEnvironment.getApplication(), true);
        }
        return (DRMContentImpl) agent.getDRMContent(origin.url(path).toURI(), DRMContentFormat.HTTP_LIVE_STREAMING,
                DRMScheme.PLAYREADY);
    }

    /** Creates the player for the content and records its listeners' calls, with their thread. */
    private AbstractMediaPlayer create() throws IOException {
        player = ExoPlayerFactory.create(content);
        // The data source is the content's original origin URI, not a proxy or playback URL.
        player.setDataSource(RuntimeEnvironment.getApplication(), Uri.parse(content.getOriginalContentURI().toString()), null);
        final Thread main = Looper.getMainLooper().getThread();
        // Each listener appends its event name plus the thread tag, so a call made off the main
        // thread never matches the plain name that await() looks for.
        player.setOnPreparedListener(mp -> calls.add("prepared" + on(main)));
        player.setOnInfoListener((mp, what, extra) -> calls.add("info " + what + on(main)));
        player.setOnSeekCompleteListener(mp -> calls.add("seek" + on(main)));
        player.setOnCompletionListener(mp -> calls.add("complete" + on(main)));
        player.setOnErrorListener((mp, what, extra) -> calls.add("error" + on(main)));
        return player;
    }

    private static String on(Thread main) {
        // An empty suffix only for calls on the main looper's own thread.
        return Thread.currentThread() == main ? "" : " off the main thread";
    }

    /** Runs the main looper until the listeners got the call. */
    private void await(String call) throws InterruptedException {
        // Gives up after five seconds of real time and fails, listing the calls seen so far.
        long end = System.currentTimeMillis() + 5000;
        while (!calls.contains(call)) {
            assertTrue("no " + call + " in " + calls, System.currentTimeMillis() < end);
            // The player works on other threads, so the test sleeps briefly and then runs whatever
            // they posted to the main looper; callbacks there run only when the looper is idled.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void advance(long ms) {
        // Moves the main looper's clock forward and runs everything due in that span, which is how
        // playback position advances in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private ExoPlayer engine() {
        // Works only while the factory returns the Exo implementation; it reads the engine that
        // the player wraps.
        return ((ExoplayerMediaPlayerImpl) player).nativePlayer.player;
    }

    @Test
    public void preparesPlaysPausesAndSeeksOnTheMainLooper() throws Exception {
        create().prepare();
        await("prepared");
        assertEquals(12000, player.getDuration());
        // Both info calls are expected to be in the list by the time "prepared" arrived, with no
        // further waiting.
        assertTrue(calls.toString(), calls.contains("info 701") && calls.contains("info 702"));

        player.start();
        advance(2000);
        assertTrue(player.isPlaying());
        // The position follows exactly the 2000 ms that the looper clock moved.
        assertEquals(2000, player.getCurrentPosition());

        player.pause();
        advance(1000);
        assertFalse(player.isPlaying());
        // Advancing the clock while paused leaves the position where pause left it.
        assertEquals(2000, player.getCurrentPosition());

        player.seekTo(5000);
        await("seek");
        assertEquals(5000, player.getCurrentPosition());
        assertFalse("a seek while paused stays paused", player.isPlaying());
    }

    @Test
    public void playsToTheEndThenReleases() throws Exception {
        create().prepare();
        player.start();
        // Advancing the full 12000 ms reaches the end; await then runs the posted completion
        // callback.
        advance(12000);
        await("complete");
        assertFalse(player.isPlaying());
        assertEquals(12000, player.getCurrentPosition());

        player.release();
        try {
            player.start();
            fail("started after release");
        } catch (DRMAgentException e) {
            assertEquals(DRMError.INVALID_STATE, e.getDRMError());
        }
        // Cleared so that tearDown does not release the player a second time.
        player = null;
    }

    @Test
    public void aCallTheStateMachineDoesNotAllowIsAnsweredInvalidState() throws Exception {
        // create() gives a player with a data source but not prepared; the second player from the
        // same content gets no data source at all.
        create();
        AbstractMediaPlayer noSource = ExoPlayerFactory.create(content);
        try {
            noSource.prepare();
            fail("prepared with no data source");
        } catch (DRMAgentException e) {
            assertEquals(DRMError.INVALID_STATE, e.getDRMError());
        } finally {
            noSource.release();
        }
        try {
            player.start();
            fail("started before prepare");
        } catch (DRMAgentException e) {
            assertEquals(DRMError.INVALID_STATE, e.getDRMError());
        }
    }

    @Test
    public void aMediaPlaylistGoneAtPrepareIsAnErrorOnTheMainLooper() throws Exception {
        // With the variant playlist removed, prepare fails at once with an IOException, and the
        // error listener is still called on the main thread.
        origin.files.remove("/video.m3u8");
        create();
        try {
            player.prepare();
            fail("prepared without a media playlist");
        } catch (IOException expected) {
        }
        await("error");
        assertFalse(player.isPlaying());
    }

    @Test
    public void listsTracksAndSelectsAudioAndSubtitles() throws Exception {
        List<DRMContent.AudioTrack> audio = content.getAudioTracks();
        // The audio choice is made on the content before the player exists, and after prepare the
        // engine already has it selected.
        content.setAudioTrack(audio.get(1));
        create().prepare();
        int[] types = new int[player.getTrackInfo().length];
        for (int i = 0; i < types.length; i++) {
            types[i] = player.getTrackInfo()[i].getTrackType();
        }
        // Track info lists the video, the two audio renditions and the subtitle rendition, in
        // master-playlist order.
        assertArrayEquals(new int[] {1, 2, 2, 3}, types);
        // The engine numbers its renderers differently from the track-info types: renderer 1 is
        // audio and 2 is subtitles, and its indexes count within each renderer.
        assertEquals("the content's audio track is preselected", 1, engine().getSelectedTrack(1));
        assertEquals(ExoPlayer.TRACK_DISABLED, engine().getSelectedTrack(2));

        // Track-info index 1 is the first audio entry, which is engine audio track 0.
        player.selectTrack(1);
        assertSame(audio.get(0), player.getAudioTrack());
        assertEquals(0, engine().getSelectedTrack(1));
        player.setAudioTrack(audio.get(1));
        assertSame(audio.get(1), player.getAudioTrack());
        assertEquals(1, engine().getSelectedTrack(1));

        DRMContent.SubtitleTrack subtitles = content.getSubtitleTracks().get(0);
        // Subtitles start disabled and are switched on by choosing the content's subtitle track on
        // the player.
        player.setSubtitleTrack(subtitles);
        assertSame(subtitles, player.getSubtitleTrack());
        assertEquals(0, engine().getSelectedTrack(2));
        // NO_SUBTITLE_TRACK disables the subtitle renderer again.
        player.setSubtitleTrack(DRMContent.NO_SUBTITLE_TRACK);
        assertEquals(ExoPlayer.TRACK_DISABLED, engine().getSelectedTrack(2));

        // Deselecting the second audio entry does not leave audio off; it falls back to the first
        // audio track.
        player.deselectTrack(2);
        assertSame("back to the first audio track", audio.get(0), player.getAudioTrack());
        assertEquals(0, engine().getSelectedTrack(1));
    }

    @Test
    public void anAudioOnlyContentListsNoVideoTrack() throws Exception {
        // No video codec in CODECS and no subtitle group, so track info holds only the two audio
        // renditions, and the indexes shift down by one compared with the main master.
        origin.put("/radio.m3u8", M3U8, "#EXTM3U\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"English\",LANGUAGE=\"en\",URI=\"en.m3u8\"\n"
                + "#EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID=\"a\",NAME=\"Espanol\",LANGUAGE=\"es\",URI=\"es.m3u8\"\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=64000,CODECS=\"mp4a.40.2\",AUDIO=\"a\"\nvideo.m3u8\n");
        content = open("/radio.m3u8");
        create().prepare();
        assertEquals(2, player.getTrackInfo().length);
        assertEquals(2, player.getTrackInfo()[0].getTrackType());

        // Here index 1 is the second audio rendition, which is engine audio track 1.
        player.selectTrack(1);
        assertSame(content.getAudioTracks().get(1), player.getAudioTrack());
        assertEquals(1, engine().getSelectedTrack(1));
    }

    @Test
    public void aLiveContentIsToldOnPrepareAndHasNoDuration() throws Exception {
        // Neither an end-list tag nor a PLAYLIST-TYPE tag, so the playlist counts as live.
        origin.put("/live.m3u8", M3U8, "#EXTM3U\n#EXT-X-TARGETDURATION:4\n#EXTINF:4,\n7.ts\n#EXTINF:4,\n8.ts\n");
        content = open("/live.m3u8");
        create().prepare();
        await("info 801");
        // -1 is the duration reported for live content.
        assertEquals(-1, player.getDuration());
    }
}
