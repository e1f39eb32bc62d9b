package com.cisco.android.reference.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.cisco.android.megacable.R;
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

@RunWith(RobolectricTestRunner.class)
public class PlayMediaNexPlayerActivityTest {

    private static final String URL = "http://127.0.0.1:9/trailer.m3u8";

    private static ActivityController<PlayMediaNexPlayerActivity> open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PlayMediaNexPlayerActivity.class)
                .putExtra(Constants.CUSTOM_URL, URL);
        return Robolectric.buildActivity(PlayMediaNexPlayerActivity.class, intent).create();
    }

    @After
    public void releasePlayer() {
        NexPlayerHandler.releaseNexPlayer();
    }

    @Test
    public void endsAtThePlayerLicence() {
        PlayMediaNexPlayerActivity activity = open().get();

        assertTrue(activity.isFinishing());
        String status = ((TextView) activity.findViewById(R.id.StatusTextView)).getText().toString();
        assertTrue(status, status.startsWith("Error setting license"));
        assertNull(NexPlayerHandler.getNexPlayerInstance());
    }

    /** Begins behind the licence: the test hands the handler a player it made itself. */
    @Test
    public void playsPausesAndReleasesBehindTheLicence() throws Exception {
        NexPlayer player = new NexPlayer();
        for (String name : new String[] {"nexPlayer", "mNexALFactory"}) {
            Field shared = NexPlayerHandler.class.getDeclaredField(name);
            shared.setAccessible(true);
            shared.set(null, name.equals("nexPlayer") ? player : new NexALFactory());
        }

        ActivityController<PlayMediaNexPlayerActivity> controller = open();
        PlayMediaNexPlayerActivity activity = controller.get();
        assertEquals(URL, player.getUrl());
        assertEquals(NexPlayer.NEXPLAYER_STATE_PLAY, player.getState());

        activity.findViewById(R.id.PlayPauseButton).performClick();
        assertEquals(NexPlayer.NEXPLAYER_STATE_PAUSE, player.getState());
        assertEquals("Paused", ((TextView) activity.findViewById(R.id.StatusTextView)).getText().toString());

        activity.findViewById(R.id.PlayPauseButton).performClick();
        assertEquals(NexPlayer.NEXPLAYER_STATE_PLAY, player.getState());

        controller.destroy();
        assertEquals(NexPlayer.NEXPLAYER_STATE_NONE, player.getState());
        assertNull(NexPlayerHandler.getNexPlayerInstance());
    }
}
