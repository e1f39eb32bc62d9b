/*
 * Robolectric tests for PlayMediaNexPlayerActivity, opened with a stream URL in the CUSTOM_URL
 * extra and taken only through create(). Without help, the activity stops at the player licence,
 * finishes and leaves no player. Tests that get further write a player and an ALFactory into
 * NexPlayerHandler's static fields by reflection. The DRM test also puts a licensed agent into
 * PlayerManager's static _agent field. Because these are static, the @After release and the DRM
 * test's finally block clear them so nothing carries over to later tests.
 */
package com.cisco.android.reference.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.cisco.android.megacable.R;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.LocalOrigin;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.nexstreaming.nexplayerengine.NexALFactory;
import com.nexstreaming.nexplayerengine.NexPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.net.URI;

@RunWith(RobolectricTestRunner.class)
public class PlayMediaNexPlayerActivityTest {

    /**
     * The tests compare the player's URL with this string.
     */
    private static final String URL = "http://127.0.0.1:9/trailer.m3u8";

    private static ActivityController<PlayMediaNexPlayerActivity> open() {
        return open(URL);
    }

    /**
     * Only create() is run, so the assertions see what onCreate has done: setting the URL and
     * starting play, or finishing on error.
     */
    private static ActivityController<PlayMediaNexPlayerActivity> open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayMediaNexPlayerActivity.class)
                .putExtra(Constants.CUSTOM_URL, url);
        return Robolectric.buildActivity(PlayMediaNexPlayerActivity.class, intent).create();
    }

    /**
     * Sets the static nexPlayer to a new player and mNexALFactory to a new factory. It must run
     * before open(), so the activity finds a player already in place. The player is returned so
     * tests can read its URL and state.
     */
    private static NexPlayer givePlayer() throws Exception {
        NexPlayer player = new NexPlayer();
        for (String name : new String[] {"nexPlayer", "mNexALFactory"}) {
            Field shared = NexPlayerHandler.class.getDeclaredField(name);
            shared.setAccessible(true);
            shared.set(null, name.equals("nexPlayer") ? player : new NexALFactory());
        }
        return player;
    }

    @After
    public void releasePlayer() {
        // Runs after every test. As the play test shows, it leaves getNexPlayerInstance() null for
        // the next test.
        NexPlayerHandler.releaseNexPlayer();
    }

    @Test
    public void endsAtThePlayerLicence() {
        PlayMediaNexPlayerActivity activity = open().get();

        // With no player supplied, the activity finishes during create, writes a status starting
        // with "Error setting license" and leaves no handler instance.
        assertTrue(activity.isFinishing());
        String status = ((TextView) activity.findViewById(R.id.StatusTextView)).getText().toString();
        assertTrue(status, status.startsWith("Error setting license"));
        assertNull(NexPlayerHandler.getNexPlayerInstance());
    }

    /** Begins behind the licence: the test hands the handler a player it made itself. */
    @Test
    public void playsPausesAndReleasesBehindTheLicence() throws Exception {
        NexPlayer player = givePlayer();

        ActivityController<PlayMediaNexPlayerActivity> controller = open();
        PlayMediaNexPlayerActivity activity = controller.get();
        // After create, the injected player holds the intent's URL and is already playing.
        assertEquals(URL, player.getUrl());
        assertEquals(NexPlayer.NEXPLAYER_STATE_PLAY, player.getState());

        // The button toggles between PAUSE, with the status "Paused", and PLAY.
        activity.findViewById(R.id.PlayPauseButton).performClick();
        assertEquals(NexPlayer.NEXPLAYER_STATE_PAUSE, player.getState());
        assertEquals("Paused", ((TextView) activity.findViewById(R.id.StatusTextView)).getText().toString());

        activity.findViewById(R.id.PlayPauseButton).performClick();
        assertEquals(NexPlayer.NEXPLAYER_STATE_PLAY, player.getState());

        // Destroying the activity resets the player to NONE and clears the handler's instance.
        controller.destroy();
        assertEquals(NexPlayer.NEXPLAYER_STATE_NONE, player.getState());
        assertNull(NexPlayerHandler.getNexPlayerInstance());
    }

    /**
     * Begins behind both licences: the test hands PlayerManager an agent it made licensed, with
     * headless HLS, and the handler a player.
     */
    @Test
    public void playsTheAgentsProxyWhenTheAgentGaveContent() throws Exception {
        // The agent's cache directory is set to the app's cache path before the agent is created.
        CacheManager.cacheDir = RuntimeEnvironment.getApplication().getCacheDir().getPath();
        LocalOrigin origin = new LocalOrigin();
        // Serves a one-segment HLS playlist from a local origin.
        origin.put("/show.m3u8", "application/vnd.apple.mpegurl",
                "#EXTM3U\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\na.ts\n#EXT-X-ENDLIST\n");
        DRMAgentImpl agent = new DRMAgentImpl(RuntimeEnvironment.getApplication(), true);
        DRMAgentConfiguration configuration = agent.getDRMAgentConfiguration();
        // The configuration is read, changed and written back, so headless HLS is on before any
        // content is requested.
        configuration.setUseHeadlessHLS(true);
        agent.setDRMAgentConfiguration(configuration);
        Field shared = PlayerManager.class.getDeclaredField("_agent");
        shared.setAccessible(true);
        shared.set(null, agent);
        try {
            String url = origin.url("/show.m3u8").toString();
            // Asking the agent for the playlist returns a local proxy URL; this is the URL the
            // activity is expected to hand the player.
            String proxyUrl = agent.getDRMContent(URI.create(url), DRMContentFormat.HTTP_LIVE_STREAMING,
                    DRMScheme.PLAYREADY).getPlaybackUrl();
            NexPlayer player = givePlayer();

            // The activity gets the origin's URL, yet the player must end up with the agent's
            // proxy URL for the same content.
            open(url);

            assertTrue(proxyUrl, proxyUrl.startsWith("http://127.0.0.1:"));
            assertEquals(proxyUrl, player.getUrl());
        } finally {
            // Clears the static agent and releases the agent and origin even when an assertion
            // fails, so later tests start without them.
            shared.set(null, null);
            agent.release();
            origin.stop();
        }
    }
}
