/*
 * Stand-in for the NexPlayer SDK's player, a commercial renderer that can't be had here. It renders
 * nothing: it only keeps the state, position and URL it is told, so that the app's player screen
 * runs. It holds no licence key, so init() always fails and a licence is never accepted.
 */
package com.nexstreaming.nexplayerengine;

import android.content.Context;
import android.os.SystemClock;

public class NexPlayer {

    public static final int NEXPLAYER_STATE_NONE = 0;
    public static final int NEXPLAYER_STATE_CLOSED = 1;
    public static final int NEXPLAYER_STATE_STOP = 2;
    public static final int NEXPLAYER_STATE_PLAY = 3;
    public static final int NEXPLAYER_STATE_PAUSE = 4;

    public enum NexProperty {
        USERAGENT_STRING
    }

    private int state = NEXPLAYER_STATE_NONE;
    private String url;
    private int position;
    private long playingSince;

    public void setLicenseBuffer(String licence) {
    }

    public void setNexALFactory(NexALFactory factory) {
    }

    /** @return false: the stand-in has no licence key */
    public boolean init(Context context, int logLevel) {
        return false;
    }

    public boolean isInitialized() {
        return false;
    }

    public void setProperty(NexProperty property, String value) {
    }

    public int GetRenderMode() {
        return 0;
    }

    public int getVersion(int part) {
        return 0;
    }

    public synchronized int getState() {
        return state;
    }

    /** @return the URL opened last, or null */
    public synchronized String getUrl() {
        return url;
    }

    public synchronized void open(String url) {
        this.url = url;
        position = 0;
        state = NEXPLAYER_STATE_STOP;
    }

    public synchronized void start(int msec) {
        position = msec;
        playingSince = SystemClock.uptimeMillis();
        state = NEXPLAYER_STATE_PLAY;
    }

    public synchronized void pause() {
        if (state == NEXPLAYER_STATE_PLAY) {
            position = getCurrentPosition();
            state = NEXPLAYER_STATE_PAUSE;
        }
    }

    public synchronized void resume() {
        if (state == NEXPLAYER_STATE_PAUSE) {
            start(position);
        }
    }

    public synchronized void seek(int msec) {
        position = msec;
        playingSince = SystemClock.uptimeMillis();
    }

    /** @return the playing position in milliseconds */
    public synchronized int getCurrentPosition() {
        if (state == NEXPLAYER_STATE_PLAY) {
            return position + (int) (SystemClock.uptimeMillis() - playingSince);
        }
        return position;
    }

    /** @return 0: nothing is decoded here, so the duration is never known */
    public int getDuration() {
        return 0;
    }

    public synchronized void stop() {
        if (state == NEXPLAYER_STATE_PLAY || state == NEXPLAYER_STATE_PAUSE) {
            position = 0;
            state = NEXPLAYER_STATE_STOP;
        }
    }

    public synchronized void close() {
        url = null;
        state = NEXPLAYER_STATE_CLOSED;
    }

    public synchronized void release() {
        state = NEXPLAYER_STATE_NONE;
    }
}
