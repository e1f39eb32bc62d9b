/*
 * Stand-in for the media engine of the player library fork (a renderer that is not rebuilt here).
 * It renders and loads nothing. It moves through the engine's states as it is told: prepare goes
 * preparing, buffering, ready; a seek goes buffering, ready; the end of the media while playing
 * goes ended; stop and release go idle. It tells its listeners on the looper it was made on, and
 * reports the position (moved on by the clock while ready and playing), the duration and the
 * tracks of the renderers it was given.
 */
package com.obmelia.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer {

    public static final int STATE_IDLE = 1;
    public static final int STATE_PREPARING = 2;
    public static final int STATE_BUFFERING = 3;
    public static final int STATE_READY = 4;
    public static final int STATE_ENDED = 5;

    public static final long UNKNOWN_TIME = -1;

    public static final int TRACK_DISABLED = -1;

    public interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);
    }

    public static final class Factory {

        private Factory() {
        }

        /**
         * Makes an engine that tells its listeners on the calling thread's looper.
         */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayer(rendererCount);
        }
    }

    private final Handler handler = new Handler(Looper.myLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private final int[] selectedTracks;
    private TrackRenderer[] renderers;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    /** The position at positionClock; the clock is -1 while the position does not move. */
    private long position;
    private long positionClock = -1;

    private final Runnable load = new Runnable() {
        @Override
        public void run() {
            loaded();
        }
    };

    private final Runnable end = new Runnable() {
        @Override
        public void run() {
            checkEnd();
        }
    };

    private ExoPlayer(int rendererCount) {
        selectedTracks = new int[rendererCount];
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public synchronized void prepare(TrackRenderer... renderers) {
        this.renderers = renderers;
        position = 0;
        setState(STATE_PREPARING);
        setState(STATE_BUFFERING);
        handler.post(load);
    }

    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            position = getCurrentPosition();
            this.playWhenReady = playWhenReady;
            setState(state);
        }
    }

    public synchronized void seekTo(long positionMs) {
        position = positionMs;
        setState(STATE_BUFFERING);
        handler.post(load);
    }

    public synchronized void stop() {
        position = getCurrentPosition();
        handler.removeCallbacks(load);
        if (state != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    public synchronized void release() {
        stop();
        renderers = null;
    }

    public synchronized int getPlaybackState() {
        return state;
    }

    public synchronized long getCurrentPosition() {
        long now = positionClock < 0 ? position : position + SystemClock.elapsedRealtime() - positionClock;
        long duration = getDuration();
        return duration == UNKNOWN_TIME ? now : Math.min(now, duration);
    }

    /**
     * @return the longest of the renderers' durations in ms, or UNKNOWN_TIME if one is unknown
     */
    public synchronized long getDuration() {
        if (renderers == null) {
            return UNKNOWN_TIME;
        }
        long duration = 0;
        for (TrackRenderer renderer : renderers) {
            if (renderer.durationUs == UNKNOWN_TIME) {
                return UNKNOWN_TIME;
            }
            duration = Math.max(duration, renderer.durationUs / 1000);
        }
        return duration;
    }

    /**
     * @return once ready, the whole media is at hand (nothing is loaded); before, the position
     */
    public synchronized long getBufferedPosition() {
        boolean loaded = state == STATE_READY || state == STATE_ENDED;
        return loaded && getDuration() != UNKNOWN_TIME ? getDuration() : getCurrentPosition();
    }

    public synchronized int getTrackCount(int renderer) {
        return renderers == null ? 0 : renderers[renderer].tracks.length;
    }

    public synchronized int getSelectedTrack(int renderer) {
        return selectedTracks[renderer];
    }

    /**
     * @param track an index below getTrackCount(renderer), or TRACK_DISABLED
     */
    public synchronized void setSelectedTrack(int renderer, int track) {
        if (track != TRACK_DISABLED && (track < 0 || track >= getTrackCount(renderer))) {
            throw new IllegalArgumentException("No track " + track + " in renderer " + renderer);
        }
        selectedTracks[renderer] = track;
    }

    /**
     * Hands the message to the renderer on the engine's looper.
     */
    public void sendMessage(final TrackRenderer renderer, final int messageType, final Object message) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                renderer.handleMessage(messageType, message);
            }
        });
    }

    private synchronized void loaded() {
        if (state == STATE_BUFFERING) {
            setState(STATE_READY);
        }
    }

    private synchronized void checkEnd() {
        if (state == STATE_READY && playWhenReady) {
            position = getDuration();
            setState(STATE_ENDED);
        }
    }

    /**
     * Sets the state, starts or stops the clock, and tells the listeners on the engine's looper.
     */
    private void setState(final int newState) {
        state = newState;
        long duration = getDuration();
        handler.removeCallbacks(end);
        if (state == STATE_READY && playWhenReady) {
            positionClock = SystemClock.elapsedRealtime();
            if (duration != UNKNOWN_TIME) {
                handler.postDelayed(end, Math.max(0, duration - position));
            }
        } else {
            positionClock = -1;
        }
        final boolean told = playWhenReady;
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Listener listener : listeners) {
                    listener.onPlayerStateChanged(told, newState);
                }
            }
        });
    }
}
