/*
 * Builds a player for one DRM content item. It picks a renderer builder by content format and
 * wires in HTTP sources, a shared bandwidth meter and a load control backed by a 64 KiB buffer
 * pool. It then starts a dedicated HandlerThread on which the playback engine and player are
 * constructed. create blocks on a latch until that thread has built both, applies any preselected
 * audio and subtitle tracks to the engine, and returns the player, which is handed the main
 * looper. Failures other than DRMAgentException are wrapped as UNEXPECTED_CONTENT_ERROR.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.os.HandlerThread;
import android.os.Looper;

import com.obmelia.android.exoplayer.DefaultLoadControl;
import com.obmelia.android.exoplayer.upstream.BufferPool;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.android.exoplayer.upstream.DefaultHttpDataSource;
import com.obmelia.android.exoplayer.upstream.HttpDataSource;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.hls.HlsRendererBuilder;
import com.obmelia.drmagent.v2.internal.exoplayer.mp4.Mp4RendererBuilder;
import com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming.SmoothStreamingRendererBuilder;
import com.obmelia.drmagent.v2.internal.mediaplayer.AbstractMediaPlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeSettings;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeTrackHelper;
import com.obmelia.drmagent.v2.utils.AudioTrackHelper;

import java.util.concurrent.CountDownLatch;

public final class ExoPlayerFactory {

    public static AbstractMediaPlayer create(final DRMContentImpl content) {
        try {
            // Fails early if the content URI cannot be turned into a URL
            content.getOriginalContentURI().toURL().toString();
            // 64 * 1024 gives a 65536-byte pool; the load control is passed to the Smooth
            // Streaming and MP4 builders but not to the HLS builder.
            final DefaultLoadControl loadControl = new DefaultLoadControl(new BufferPool(64 * 1024));
            final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            final PlaybackEngine.RendererBuilder source;
            switch (content.getDRMContentFormat()) {
                case HTTP_LIVE_STREAMING:
                    // Without a MAX_PLAYLIST_CHUNKS setting, the HLS builder receives -1.
                    final int maxPlaylistChunks = NativeSettings.has(NativeSettings.Keys.MAX_PLAYLIST_CHUNKS) ?
                            (Integer) NativeSettings.get(NativeSettings.Keys.MAX_PLAYLIST_CHUNKS) : -1;
                    source = new HlsRendererBuilder(content,
                            new HttpDataSourceFactory() {
                                @Override
                                public HttpDataSource create() {
                                    // Each call returns a new source: a
                                    // DownloadAndPlayHttpDataSource for download-and-play content,
                                    // otherwise a DefaultHttpDataSource; both report to the shared
                                    // bandwidth meter.
                                    if(content.isDownloadAndPlay()) {
                                        // Timeouts are kept in seconds and converted to
                                        // milliseconds here, e.g. 8 becomes 8000.
                                        return new DownloadAndPlayHttpDataSource(content, AgentUtils.getUserAgent(),
                                                bandwidthMeter, AgentUtils.connectTimeoutSeconds * 1000,
                                                AgentUtils.readTimeoutSeconds * 1000);
                                    } else {
                                        return new DefaultHttpDataSource(AgentUtils.getUserAgent(), null, bandwidthMeter);
                                    }
                                }
                            }, bandwidthMeter, maxPlaylistChunks);
                    break;
                case SMOOTH_STREAMING:
                    source = new SmoothStreamingRendererBuilder(content,
                            new HttpDataSourceFactory() {
                                @Override
                                public HttpDataSource create() {
                                    // Same source choice as the HLS factory above.
                                    if(content.isDownloadAndPlay()) {
                                        return new DownloadAndPlayHttpDataSource(content, AgentUtils.getUserAgent(),
                                                bandwidthMeter, AgentUtils.connectTimeoutSeconds * 1000,
                                                AgentUtils.readTimeoutSeconds * 1000);
                                    } else {
                                         return new DefaultHttpDataSource(AgentUtils.getUserAgent(), null, bandwidthMeter);
                                    }
                                }
                            }, loadControl, bandwidthMeter);
                    break;
                // CFF and PIFF share the MP4 renderer builder, which takes no HTTP factory or
                // bandwidth meter.
                case CFF:
                case PIFF:
                    source = new Mp4RendererBuilder(content, loadControl);
                    break;
                // Any other format is rejected as NOT_SUPPORTED before a thread is started.
                default:
                    throw new DRMAgentException(
                            "Unhandled DRM content format: " + content.getDRMContentFormat(),
                            DRMError.NOT_SUPPORTED);
            }
            // Unlike the playlist chunk setting, the buffer limits are read without a has() check;
            // they end up as the PlaybackEngine's min and max buffer sizes.
            final int minBuffer = (Integer) NativeSettings.get(NativeSettings.Keys.Buffer.MIN_SIZE),
                    maxBuffer = (Integer) NativeSettings.get(NativeSettings.Keys.Buffer.MAX_SIZE);
            // The latch makes create() wait until onLooperPrepared has assigned the engine and the
            // player on the new thread. Without it, getEngine and getPlayer could return null.
            final CountDownLatch latch = new CountDownLatch(1);
            final PlayerThread playerThread = new PlayerThread("ExoPlayer/Inside", content, source,
                    Looper.getMainLooper(), minBuffer, maxBuffer) {
                @Override
                protected final void onLooperPrepared() {
                    super.onLooperPrepared();
                    // Counted down only after super has assigned engine and player, so the waiting
                    // caller sees both.
                    latch.countDown();
                }
            };
            playerThread.start();
            // Blocks the caller until the looper is prepared; an InterruptedException here is
            // wrapped as UNEXPECTED_CONTENT_ERROR by the generic catch.
            latch.await();
            // Track selection runs on the caller's thread, after the latch, against the engine
            // built on the player thread; findTrackIndex maps the chosen track to its position in
            // the content's track list.
            final PlaybackEngine playbackEngine = playerThread.getEngine();
            // Preselect the requested audio track unless it is the default or the first one
            if (content.getAudioTrack() != DRMContent.DEFAULT_AUDIO_TRACK &&
                    !AudioTrackHelper.isSame(content.getAudioTrack(),
                    content.getAudioTracks().get(0))) {
                // 1: audio renderer
                playbackEngine.selectTrack(1,
                        NativeTrackHelper.findTrackIndex(content.getAudioTracks(), content.getAudioTrack()));
            }
            // A subtitle track is selected only when something other than NO_SUBTITLE_TRACK was
            // requested.
            if (content.getSubtitleTrack() != DRMContent.NO_SUBTITLE_TRACK) {
                // 2: subtitle renderer
                playbackEngine.selectTrack(2,
                        NativeTrackHelper.findTrackIndex(content.getSubtitleTracks(), content.getSubtitleTrack()));
            }
            return playerThread.getPlayer();
        } catch (DRMAgentException dae) {
            throw dae;
        } catch (Exception e) {
            throw new DRMAgentException("Error while preparing player: " + e.getMessage(),
                    DRMError.UNEXPECTED_CONTENT_ERROR, e);
        }
    }

    /**
     * HandlerThread whose own looper runs the PlaybackEngine. Engine and player are created in
     * onLooperPrepared on that thread, so both getters return null until it has run.
     */
    public static class PlayerThread extends HandlerThread {

        private DRMContentImpl content;
        private PlaybackEngine.RendererBuilder source;
        /**
         * Looper handed to the player, separate from this thread's own looper; create passes the
         * main looper.
         */
        private Looper looper;
        private ExoplayerMediaPlayerImpl player;
        private PlaybackEngine engine;
        private int minBufferSize;
        private int maxBufferSize;

        public PlayerThread(final String name, final DRMContentImpl content,
                            final PlaybackEngine.RendererBuilder source, final Looper looper,
                            final int minBufferSize, final int maxBufferSize) {
            super(name);
            this.content = content;
            this.source = source;
            this.looper = looper;
            this.minBufferSize = minBufferSize;
            this.maxBufferSize = maxBufferSize;
        }

        @Override
        protected void onLooperPrepared() {
            // The engine runs on this thread's looper and receives the thread itself.
            engine = new PlaybackEngine(getLooper(), source, minBufferSize, maxBufferSize, this);
            player = new ExoplayerMediaPlayerImpl(content, looper, engine);
        }

        public final ExoplayerMediaPlayerImpl getPlayer() {
            return player;
        }

        public final PlaybackEngine getEngine() {
            return engine;
        }
    }
}
