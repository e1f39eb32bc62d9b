/*
 * Wraps one engine instance for a content together with its listener lists. Callers register
 * listeners and then call prepare, which builds the renderers on the handler's looper and hands
 * them to the engine. Track choices, surface and volume set before that are kept in fields and
 * replayed when the renderers arrive. State changes reach onPlayerStateChanged and fan out to the
 * state listeners. The renderers, track choices, surface, volume and released flag are guarded by
 * the object's monitor, and releaseResources ends the engine and quits the thread passed in.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.Surface;

import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.MediaCodecTrackRenderer;
import com.obmelia.android.exoplayer.TrackRenderer;
import com.obmelia.android.exoplayer.audio.AudioTrack;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeTrackHelper;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player library's engine for one content, on its own thread: three renderers (0 video, 1
 * audio, 2 text) made by a RendererBuilder when preparing, the track chosen for each, the surface
 * and the volume; the engine's states and errors are passed on to the listeners.
 */
public final class PlaybackEngine implements ExoPlayer.Listener {

    /**
     * Sets the number of renderer slots. A RendererBuilder must return this many renderers in
     * video, audio, text order, because prepare loops over that many slots and
     * sendSurfaceAndVolume addresses renderers[0] and renderers[1].
     */
    private static final int RENDERER_COUNT = 3;

    /**
     * Makes the renderers of a content: video, audio, text, in that order.
     */
    public interface RendererBuilder {
        /**
         * Called on the handler's looper from prepare. A thrown exception becomes a load error,
         * and the engine is then never given renderers.
         */
        TrackRenderer[] buildRenderers() throws Exception;
    }

    /**
     * Overloads are chosen at compile time by the argument's static type; prepare calls only the
     * onLoadError forms, casting to pick the IOException one.
     */
    public interface ErrorListener {
        void onError(Exception e);

        void onError(AudioTrack.InitializationException e);

        void onError(MediaCodecTrackRenderer.DecoderInitializationException e);

        void onError(MediaCodec.CryptoException e);

        void onError(IOException e);

        void onLoadError(IOException e);

        void onLoadError(Exception e);
    }

    /**
     * playbackState is the engine's: 1 idle, 2 preparing, 3 buffering, 4 ready, 5 ended.
     */
    public interface StateListener {
        void onPlaybackStateChanged(boolean playWhenReady, int playbackState);

        void onError(Exception e);

        void onVideoSizeChanged(int width, int height);
    }

    public interface PositionListener {
        void onInfoUpdate(int buffering);

        void onFirstFrame();
    }

    public interface SubtitleListener {
        void onSubtitle(Subtitle subtitle);
    }

    private final Handler handler;
    private final RendererBuilder rendererBuilder;
    private final HandlerThread thread;
    final ExoPlayer player;
    /**
     * Copy-on-write lists let listeners be added from any thread while the looper's thread
     * iterates over them without locking; each add copies the list.
     */
    private final List<ErrorListener> errorListeners = new CopyOnWriteArrayList<ErrorListener>();
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<StateListener>();
    private final List<PositionListener> positionListeners = new CopyOnWriteArrayList<PositionListener>();
    private final List<SubtitleListener> subtitleListeners = new CopyOnWriteArrayList<SubtitleListener>();
    /** Text is off until a subtitle track is chosen. */
    private final int[] selectedTracks = {0, 0, ExoPlayer.TRACK_DISABLED};
    /**
     * Null until prepare's task has built the renderers; once set, selectTrack and
     * sendSurfaceAndVolume talk to the engine directly instead of only storing values.
     */
    private TrackRenderer[] renderers;
    private Surface surface;
    private float volume = 1f;
    /**
     * Set once by releaseResources and never cleared. Once it is true, surface and volume messages
     * stop and isPlayable returns false.
     */
    private boolean released;

    /**
     * Must be called on the engine's thread, whose looper the engine tells its states on.
     */
    public PlaybackEngine(Looper looper, RendererBuilder rendererBuilder, int minBufferMs, int maxBufferMs,
                          HandlerThread thread) {
        // The handler is bound to the looper passed in, so prepare's work runs there whichever
        // thread calls prepare.
        this.handler = new Handler(looper);
        this.rendererBuilder = rendererBuilder;
        this.thread = thread;
        player = ExoPlayer.Factory.newInstance(RENDERER_COUNT, minBufferMs, maxBufferMs);
        // The listener is registered at once, so no state change of the new engine is missed.
        player.addListener(this);
    }

    /**
     * The renderers of a content whose media is read from dataSource: video (one adaptive track,
     * none for audio only), audio (the content's tracks, or the one it does not name), text (the
     * content's subtitle tracks). Video and audio samples are queued through a CodecFacade.
     *
     * @param durationUs the duration of the media, or ExoPlayer.UNKNOWN_TIME
     */
    public static TrackRenderer[] createRenderers(DRMContentImpl content, HttpDataSource dataSource,
                                                  long durationUs) {
        // Video gets one track named "auto" unless the content is audio only; then the video
        // renderer has no tracks and prepare disables it.
        String[] video = NativeTrackHelper.isAudioOnly(content) ? new String[0] : new String[] {"auto"};
        List<DRMContent.AudioTrack> audioTracks = content.getAudioTracks();
        // Audio always has at least one slot: an empty track list gives {null}, a single track
        // whose name stays null.
        String[] audio = new String[Math.max(1, audioTracks.size())];
        for (int i = 0; i < audioTracks.size(); i++) {
            audio[i] = audioTracks.get(i).getName();
        }
        List<DRMContent.SubtitleTrack> subtitleTracks = content.getSubtitleTracks();
        // Text may have no tracks at all, in which case prepare disables its slot.
        String[] text = new String[subtitleTracks.size()];
        for (int i = 0; i < text.length; i++) {
            text[i] = subtitleTracks.get(i).getName();
        }
        // Each codec renderer gets its own CodecFacade for the same content, and all three
        // renderers share the one data source, which may be null.
        return new TrackRenderer[] {
                new MediaCodecTrackRenderer(dataSource, video, durationUs, new CodecFacade(content)),
                new MediaCodecTrackRenderer(dataSource, audio, durationUs, new CodecFacade(content)),
                new TrackRenderer(dataSource, text, durationUs)};
    }

    public void addErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    public void addPositionListener(PositionListener listener) {
        positionListeners.add(listener);
    }

    public void addSubtitleListener(SubtitleListener listener) {
        subtitleListeners.add(listener);
    }

    /**
     * Builds the renderers on the engine's thread, then prepares the engine with them. A failure
     * to build is told to the listeners as a load error.
     */
    public void prepare() {
        // prepare returns at once. The build and the engine's prepare run later on the looper, so
        // isPlayable stays false until that task has run.
        handler.post(new Runnable() {
            @Override
            public void run() {
                TrackRenderer[] built;
                try {
                    built = rendererBuilder.buildRenderers();
                } catch (Exception e) {
                    for (ErrorListener listener : errorListeners) {
                        // The cast selects the IOException overload; without it, every failure
                        // would reach onLoadError(Exception).
                        if (e instanceof IOException) {
                            listener.onLoadError((IOException) e);
                        } else {
                            listener.onLoadError(e);
                        }
                    }
                    // State listeners hear the same failure. renderers stays null, so isPlayable
                    // keeps returning false.
                    for (StateListener listener : stateListeners) {
                        listener.onError(e);
                    }
                    return;
                }
                // Holding the monitor here means a concurrent selectTrack, setSurface or setVolume
                // either writes its field before this replay or sees renderers set and sends the
                // change itself; no change is lost between the two.
                synchronized (PlaybackEngine.this) {
                    renderers = built;
                    player.prepare(built);
                    // A slot with no tracks is disabled whatever was chosen, for example the video
                    // slot of an audio-only content; other slots get the index stored by earlier
                    // selectTrack calls.
                    for (int i = 0; i < RENDERER_COUNT; i++) {
                        player.setSelectedTrack(i, player.getTrackCount(i) == 0
                                ? ExoPlayer.TRACK_DISABLED : selectedTracks[i]);
                    }
                    // Sends the surface and volume that were set before the renderers existed.
                    sendSurfaceAndVolume();
                }
            }
        });
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        for (StateListener listener : stateListeners) {
            listener.onPlaybackStateChanged(playWhenReady, playbackState);
        }
    }

    /**
     * @return how much of the media is buffered, in percent of the duration (0 while unknown)
     */
    public int getBufferedPosition() {
        long duration = player.getDuration();
        // Gives a percentage of the duration: 30000 ms buffered of 120000 ms gives 25. Multiplying
        // before dividing keeps integer precision, and a zero or unknown duration gives 0 rather
        // than a division by zero.
        return duration <= 0 ? 0 : (int) (player.getBufferedPosition() * 100 / duration);
    }

    /**
     * @return whether the renderers are built and the engine not released
     */
    public synchronized boolean isPlayable() {
        // Synchronized because other threads write renderers and released under the same monitor.
        return renderers != null && !released;
    }

    public int getPlaybackState() {
        return player.getPlaybackState();
    }

    public long getPosition() {
        return player.getCurrentPosition();
    }

    /**
     * @return the duration in ms, or -1 while unknown (live)
     */
    public long getDuration() {
        return player.getDuration();
    }

    /**
     * Chooses a renderer's track, now if the renderers are built, else when they are.
     *
     * @param index the renderer's own index of the track, or -1 for none
     */
    public synchronized void selectTrack(int renderer, int index) {
        // The choice is stored even before the renderers exist, and prepare replays it. An
        // out-of-range renderer index throws ArrayIndexOutOfBoundsException before anything
        // changes.
        selectedTracks[renderer] = index;
        if (renderers != null) {
            player.setSelectedTrack(renderer, index);
        }
    }

    public void selectRendererTrack(int renderer, int index) {
        // Has the same effect as selectTrack.
        selectTrack(renderer, index);
    }

    /**
     * Turns the renderer off if the track is the one it plays.
     */
    public synchronized void deselectRendererTrack(int renderer, int index) {
        // Only the index currently selected in that slot turns the renderer off; any other index
        // leaves it unchanged. The nested selectTrack call re-enters the monitor this thread
        // already holds.
        if (selectedTracks[renderer] == index) {
            selectTrack(renderer, ExoPlayer.TRACK_DISABLED);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        player.setPlayWhenReady(playWhenReady);
    }

    public void seekTo(long positionMs) {
        player.seekTo(positionMs);
    }

    public void halt() {
        player.stop();
    }

    /**
     * Releases the engine, then ends its thread once what it has to tell is told.
     */
    public synchronized void releaseResources() {
        // released is set before the engine is released, so a setSurface or setVolume waiting on
        // the monitor sends nothing afterwards. quitSafely lets messages already due on the looper
        // run before the thread ends.
        released = true;
        player.release();
        thread.quitSafely();
    }

    public synchronized void setSurface(Surface surface) {
        this.surface = surface;
        sendSurfaceAndVolume();
    }

    public void clearSurface() {
        // Sends a null surface to the video renderer once the renderers exist.
        setSurface(null);
    }

    public synchronized void setVolume(float volume) {
        this.volume = volume;
        sendSurfaceAndVolume();
    }

    /**
     * Callers hold the monitor. The null check keeps a surface or volume set before prepare from
     * indexing a null array; the surface goes only to slot 0 and the volume only to slot 1.
     */
    private void sendSurfaceAndVolume() {
        if (renderers != null && !released) {
            player.sendMessage(renderers[0], MediaCodecTrackRenderer.MSG_SET_SURFACE, surface);
            player.sendMessage(renderers[1], MediaCodecTrackRenderer.MSG_SET_VOLUME, volume);
        }
    }
}
