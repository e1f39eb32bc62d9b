/*
 * Adapts an asynchronous playback engine to the blocking, callback-driven MediaPlayer contract.
 * The constructor registers error, state and position listeners on the engine. Engine state
 * reports then drive a PlayerStateMachine, and listener calls are posted to the main-looper
 * handler (_mainHandler). Public calls such as start, pause, seekTo and prepare first move the
 * state machine and only then send the request to the engine. prepare and release poll the state
 * machine until engine callbacks bring it to the state they wait for. Track selection turns a flat
 * track index from _trackInfos into a renderer index (1 for audio, 2 for subtitles) plus a
 * position within that renderer, and keeps the DRMContentImpl's current audio and subtitle track
 * in step.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.content.Context;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.MediaCodecTrackRenderer;
import com.obmelia.android.exoplayer.audio.AudioTrack;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.PlayerType;
import com.obmelia.drmagent.v2.internal.exoplayer.PlayerStateMachine.PlayerState;
import com.obmelia.drmagent.v2.internal.mediaplayer.AbstractMediaPlayer;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeTrackHelper;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.Subtitle;
import com.obmelia.drmagent.v2.utils.SubtitleTrackHelper;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;

/**
 * Wrapper exposing the ExoPlayer based playback engine through the MediaPlayer interface.
 *
 * In short our impl decouples "set" calls from their result, as they are only asynchronous intents for exoplayer to act.
 * Consequently part of the responsibilities are handled by this facade in order to keep the MediaPlayer contract:
 *
 * <ul>
 *     <li>This facade is the orchestrator for the listeners as they must be called on the main application thread</li>
 *     <li>Same with the state machine</li>
 * </ul>
 */
public final class ExoplayerMediaPlayerImpl extends AbstractMediaPlayer {

    /**
     * Engine that does the actual playback. It is package-visible, like several listener fields
     * below, and is set once in the constructor.
     */
    PlaybackEngine nativePlayer;

    /**
     * Last size reported by the engine's onVideoSizeChanged callback. Both stay 0 until the first
     * report, and the getters return them unchanged.
     */
    private int videoWidth, videoHeight;

    /**
     * Written both by public calls on the caller's thread and by engine callbacks. prepare() and
     * release() read it in polling loops to learn when the engine has caught up.
     */
    private PlayerStateMachine stateMachine = new PlayerStateMachine();

    /**
     * Each listener field is tested once before posting and again inside the posted Runnable, so a
     * listener set to null between posting and running is skipped instead of called.
     */
    MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener;

    MediaPlayer.OnCompletionListener onCompletionListener;

    MediaPlayer.OnErrorListener onErrorListener;

    MediaPlayer.OnInfoListener onInfoListener;

    private MediaPlayer.OnPreparedListener onPreparedListener;

    private MediaPlayer.OnSeekCompleteListener onSeekCompleteListener;

    MediaPlayer.OnVideoSizeChangedListener onVideoSizeChangedListener;

    /**
     * The engine listeners are added before the final transition to IDLE. The state listener's
     * callbacks are the only code here that moves the machine to PREPARED, COMPLETE, ERROR or,
     * during a release, END.
     */
    public ExoplayerMediaPlayerImpl(DRMContentImpl drmContentImpl, Looper mainLooper, PlaybackEngine player) {
        super(drmContentImpl, mainLooper, PlayerType.EXOPLAYER);

        nativePlayer = player;

        // here we listen some important events to handle the states of the facade
        this.nativePlayer.addErrorListener(new PlaybackEngine.ErrorListener() {
            @Override
            public final void onError(Exception e) {
                AgentUtils.logError("ExoplayerMediaPlayer", "[INTERNAL ERROR] Error occurred: " + e.getMessage(), e);
            }

            @Override
            public final void onError(AudioTrack.InitializationException e) {
                AgentUtils.logError("ExoplayerMediaPlayer", "[INTERNAL ERROR] Error occurred: " + e.getMessage(), e);
            }

            @Override
            public final void onError(MediaCodecTrackRenderer.DecoderInitializationException e) {
                AgentUtils.logError("ExoplayerMediaPlayer", "Error occurred: " + e.getMessage(), e);
            }

            @Override
            public final void onError(MediaCodec.CryptoException e) {
                AgentUtils.logError("ExoplayerMediaPlayer", "[INTERNAL ERROR] Error occurred: " + e.getMessage(), e);
            }

            @Override
            public final void onError(IOException e) {
                AgentUtils.logError("ExoplayerMediaPlayer", "[INTERNAL ERROR] Error occurred: " + e.getMessage(), e);
            }

            @Override
            public final void onLoadError(IOException e) {
                AgentUtils.logError("ExoplayerMediaPlayer", "[INTERNAL ERROR] Error occurred: " + e.getMessage(), e);
            }

            @Override
            public final void onLoadError(Exception e) {
                AgentUtils.logError("ExoplayerMediaPlayer", "[INTERNAL ERROR] Error occurred: " + e.getMessage(), e);
            }
        });

        this.nativePlayer.addStateListener(new PlaybackEngine.StateListener() {
            @Override
            public final void onPlaybackStateChanged(boolean playWhenReady, int playbackState) {

                // playbackState is one of ExoPlayer's STATE_* constants. Each branch logs it with
                // playWhenReady and then reconciles it with the state machine's current state;
                // unknown values are only logged.
                switch (playbackState) {
                    case ExoPlayer.STATE_IDLE:
                        AgentUtils.logDebug("ExoplayerMediaPlayer", "Media playback entered idle state: %b/%d", playWhenReady, playbackState);

                        // An engine going idle completes a release in progress (RELEASING to END),
                        // which is what release()'s wait loop looks for. ERROR and END are kept so
                        // a failure or a finished release is not overwritten, and every other
                        // state falls back to IDLE.
                        PlayerState state = stateMachine.getState();
                        switch (state) {
                            case RELEASING:
                                stateMachine.transition(PlayerState.END);
                                break;
                            case ERROR:
                            case END:
                                // one of both states for sure, let's simply ignore
                                break;
                            default:
                                stateMachine.transition(PlayerState.IDLE);
                        }
                        break;

                    case ExoPlayer.STATE_PREPARING:
                        AgentUtils.logDebug("ExoplayerMediaPlayer", "Media playback entered preparing state: %b/%d", playWhenReady, playbackState);
                        break;

                    case ExoPlayer.STATE_BUFFERING:
                        AgentUtils.logDebug("ExoplayerMediaPlayer", "Media playback entered buffering state: %b/%d", playWhenReady, playbackState);

                        // This reuses the 'state' variable declared in the STATE_IDLE case, since
                        // all cases of a switch share one scope; it is assigned here before it is
                        // read.
                        state = stateMachine.getState();
                        final boolean validState;
                        // Buffering during a release, after stop or after completion is dropped,
                        // so those states are not replaced by BUFFERING.
                        switch (state) {
                            case RELEASING:
                            case END:
                            case STOPPED:
                            case COMPLETE:
                                // the buffering is irrelevant in these states, let's simply ignore
                                validState = false;
                                break;
                            default:
                                // in anything else than the above states, let's take notice of the buffering
                                validState = true;
                        }

                        if (!validState) {
                            // nothing to take notice of
                        } else {
                            // MEDIA_INFO_BUFFERING_START goes out only on the first entry into
                            // BUFFERING. For example, two STATE_BUFFERING reports in a row post
                            // one BUFFERING_START but two buffering updates.
                            if (state != PlayerState.BUFFERING) {
                                stateMachine.transition(PlayerState.BUFFERING);
                                if (onInfoListener != null) {
                                    _mainHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (onInfoListener != null) {
                                                // The buffered position is read when the Runnable
                                                // runs on the main thread, not when the engine
                                                // reported buffering, so it can be newer than the
                                                // event.
                                                onInfoListener.onInfo(ExoplayerMediaPlayerImpl.this, android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START, nativePlayer.getBufferedPosition());
                                            }
                                        }
                                    });
                                }
                            }
                            if (onBufferingUpdateListener != null) {
                                _mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (onBufferingUpdateListener != null) {
                                            onBufferingUpdateListener.onBufferingUpdate(ExoplayerMediaPlayerImpl.this, nativePlayer.getBufferedPosition());
                                        }
                                    }
                                });
                            }
                        }
                        break;

                    case ExoPlayer.STATE_ENDED:
                        AgentUtils.logDebug("ExoplayerMediaPlayer", "Media playback entered completed state: %b/%d", playWhenReady, playbackState);

                        // An ended engine that is still playable means normal completion. First,
                        // the loop flushes any pending buffering or seek: each pass posts the
                        // matching notification and asks the state machine for LAST_PUSHED_STATE.
                        // The loop exits once the state is neither BUFFERING nor SEEKING.
                        if (nativePlayer.isPlayable()) {
                            boolean inProgressMode = true;
                            while (inProgressMode) {
                                switch (stateMachine.getState()) {
                                    case BUFFERING:
                                        notifyBuffering();
                                        break;
                                    case SEEKING:
                                        notifySeekComplete();
                                        break;
                                    default:
                                        // something not expected: let's bail
                                        inProgressMode = false;
                                }
                            }

                            // COMPLETE is set before onCompletion is posted. A later
                            // STATE_BUFFERING report is then ignored by the check above, and
                            // release() treats the player as already finished.
                            stateMachine.transition(PlayerState.COMPLETE);

                            if (onCompletionListener != null) {
                                _mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (onCompletionListener != null) {
                                            onCompletionListener.onCompletion(ExoplayerMediaPlayerImpl.this);
                                        }
                                    }
                                });
                            }

                        } else {
                            // An ended engine that is no longer playable is treated as gone. The
                            // state goes straight to END and onCompletionListener is not called.
                            stateMachine.transition(PlayerState.END);
                        }
                        break;

                    case ExoPlayer.STATE_READY:
                        AgentUtils.logDebug("ExoplayerMediaPlayer", "Media playback entered ready state: %b/%d", playWhenReady, playbackState);

                        // what is our state?
                        state = stateMachine.getState();

                        // READY settles whatever was pending: it ends a release, closes a
                        // buffering period, completes a seek, or completes preparation.
                        // Preparation completing is the PREPARED state that prepare() polls for.
                        // PLAYING, PAUSED and the other states need no change.
                        switch (state) {
                            case RELEASING:
                                stateMachine.transition(PlayerState.END);
                                break;

                            case BUFFERING:
                                // notifyBuffering reverts to the state that was pushed before
                                // BUFFERING. That state can itself be pending, so a single READY
                                // report can deliver two events. For example, PREPARING then
                                // BUFFERING then READY posts BUFFERING_END and then onPrepared.
                                notifyBuffering();
                                // if the last state was SEEKING or PREPARING we should notify too
                                state = stateMachine.getState();
                                switch (state) {
                                    case SEEKING:
                                        notifySeekComplete();
                                        break;
                                    case PREPARING:
                                        notifyPrepared();
                                        break;
                                }
                                break;

                            case SEEKING:
                                notifySeekComplete();
                                break;
                            case PREPARING:
                                notifyPrepared();
                                break;
                            default:
                                // we ignore all other cases
                        }
                        break;

                    default:
                        AgentUtils.logDebug("ExoplayerMediaPlayer", "Media playback enterered unknown state: %b/%d", playWhenReady, playbackState);
                }
            }

            @Override
            public final void onError(Exception e) {
                // This is the only path that moves the machine to ERROR. Reaching ERROR ends
                // prepare()'s wait with an IOException and makes release() skip its wait loop.
                AgentUtils.logError("ExoplayerMediaPlayer", "Error: " + e.getMessage(), e);

                // we try to get a DRMAgent related exception
                Throwable rootCause = AgentUtils.findCause(e);
                // When findCause yields a cause, it is cast to DRMAgentException and its DRMError
                // is reported to the native layer with the content's original URI. If the URI
                // can't become a URL, only that report is skipped; the ERROR transition below
                // still happens.
                if (rootCause != null) {

                    // inform native of the DRM error
                    try {
                        DRMAgentNativeBridge.nativeErrorCallback(((DRMAgentException) rootCause).getDRMError(), _drmContentImpl.getOriginalContentURI().toURL());
                    } catch (MalformedURLException mue) {
                        // no valid URL to report, ignoring
                    }
                }

                stateMachine.transition(PlayerState.ERROR);
                if (onErrorListener != null) {
                    _mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onErrorListener != null) {
                                // The what and extra codes are both 0, so the listener cannot tell
                                // error kinds apart; details are only in the log written above.
                                onErrorListener.onError(ExoplayerMediaPlayerImpl.this, 0, 0);
                            }
                        }
                    });
                }
            }

            @Override
            public final void onVideoSizeChanged(final int width, final int height) {
                AgentUtils.logDebug("ExoplayerMediaPlayer", "Video size change: " + width + "/" + height);

                // changing internal values
                videoWidth = width;
                // The size is stored before any posting, so getVideoWidth and getVideoHeight
                // return the new values even when no size listener is set.
                videoHeight = height;

                // notifying the listener
                if (onVideoSizeChangedListener != null) {
                    _mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onVideoSizeChangedListener != null) {
                                onVideoSizeChangedListener.onVideoSizeChanged(ExoplayerMediaPlayerImpl.this, width, height);
                            }
                        }
                    });
                }
            }
        });

        // buffering updates
        this.nativePlayer.addPositionListener(new PlaybackEngine.PositionListener() {
            // The engine's value is passed unchanged as the extra of
            // MEDIA_INFO_VIDEO_TRACK_LAGGING, again posted to the main thread.
            @Override
            public final void onInfoUpdate(final int buffering) {
                if (onInfoListener != null) {
                    _mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onInfoListener != null) {
                                onInfoListener.onInfo(ExoplayerMediaPlayerImpl.this, android.media.MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING, buffering);
                            }
                        }
                    });
                }
            }

            @Override
            public final void onFirstFrame() {
                if (onInfoListener != null) {
                    _mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (onInfoListener != null) {
                                onInfoListener.onInfo(ExoplayerMediaPlayerImpl.this, android.media.MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0);
                            }
                        }
                    });
                }
            }
        });

        // putting the state machine in a known & ready state :)
        stateMachine.transition(PlayerState.IDLE);
    }

    /**
     * Closes a buffering period. It returns the state machine to the state pushed before
     * BUFFERING, then posts a buffering update and MEDIA_INFO_BUFFERING_END. This BUFFERING_END
     * pairs with the BUFFERING_START posted when buffering began.
     */
    private void notifyBuffering() {
        stateMachine.transition(PlayerState.LAST_PUSHED_STATE);
        // notify update listener
        if (onBufferingUpdateListener != null) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onBufferingUpdateListener != null) {
                        onBufferingUpdateListener.onBufferingUpdate(ExoplayerMediaPlayerImpl.this, nativePlayer.getBufferedPosition());
                    }
                }
            });
        }
        if (onInfoListener != null) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onInfoListener != null) {
                        onInfoListener.onInfo(ExoplayerMediaPlayerImpl.this, android.media.MediaPlayer.MEDIA_INFO_BUFFERING_END, nativePlayer.getBufferedPosition());
                    }
                }
            });
        }
    }

    /**
     * Marks preparation as done and posts onPrepared. PREPARED is set before posting, so
     * prepare()'s polling loop can return even if no prepared listener is set.
     */
    private void notifyPrepared() {
        stateMachine.transition(PlayerState.PREPARED);
        if (onPreparedListener != null) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onPreparedListener != null) {
                        onPreparedListener.onPrepared(ExoplayerMediaPlayerImpl.this);
                    }
                }
            });
        }
        if (onInfoListener != null) {
            // MEDIA_INFO_NOT_SEEKABLE is only posted for live content, and only when an info
            // listener is already set at this moment. Setting the listener after preparation
            // misses this event.
            if (_drmContentImpl.isLive()) {
                _mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        if (onInfoListener != null) {
                            onInfoListener.onInfo(ExoplayerMediaPlayerImpl.this, android.media.MediaPlayer.MEDIA_INFO_NOT_SEEKABLE, 0);
                        }
                    }
                });
            }
        }
    }

    /**
     * Ends a seek by returning the state machine to the state pushed before SEEKING, then posting
     * onSeekComplete. It is called from both the READY and the ENDED handling.
     */
    private void notifySeekComplete() {

        // synchronize state with the actual state
        AgentUtils.logDebug("ExoplayerMediaPlayer", "Playback state after seek is: " + nativePlayer.getPlaybackState());

        stateMachine.transition(PlayerState.LAST_PUSHED_STATE);
        if (onSeekCompleteListener != null) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (onSeekCompleteListener != null) {
                        onSeekCompleteListener.onSeekComplete(ExoplayerMediaPlayerImpl.this);
                    }
                }
            });
        }
    }

    /**
     * Every operation marked Not Supported throws UnsupportedOperationException instead of
     * ignoring the call, so callers must not use them with this player.
     */
    @Override
    public final void attachAuxEffect(int effectId) {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final void deselectTrack(int trackIndex) throws IllegalStateException {

        // _trackInfos uses a flat index, going by the offsets below: one video entry first unless
        // the content is audio only, then the audio tracks, then the subtitle tracks. With video
        // and two audio tracks, index 0 is video, 1 and 2 are audio, and 3 and up are subtitles.
        prepareTrackInfos();

        MediaPlayer.TrackInfo ti = _trackInfos.get(trackIndex);

        final boolean audioOnly = NativeTrackHelper.isAudioOnly(_drmContentImpl);

        int rendererIndex, trackIndexWithoutRendererOffset;
        switch (ti.getTrackType()) {
            // Type 1 (video) is accepted and ignored. Type 2 is audio and type 3 is subtitles; any
            // other type throws DRMAgentException with NOT_SUPPORTED.
            case 1:
                // video tracks are not handled
                break;

            case 2:
                // The audio position within renderer 1 drops the video entry when there is one.
                // For example, flat index 2 with video becomes renderer track 1.
                int rendererIndexOffset = (audioOnly ? 0 : 1);

                rendererIndex = 1;
                trackIndexWithoutRendererOffset = trackIndex - rendererIndexOffset;
                // Right after deselecting, renderer track 0 is selected, and the content's audio
                // track is reset to the first in its list. This requires at least one audio track
                // and leaves audio on a selected track.
                nativePlayer.deselectRendererTrack(rendererIndex, trackIndexWithoutRendererOffset);

                // falling back to the first audio track of the renderer
                nativePlayer.selectRendererTrack(1, 0);

                // clearing the audio track to come back to default behavior
                _drmContentImpl.setAudioTrack(_drmContentImpl.getAudioTracks().get(0));
                break;
            case 3:
                // This is the same offset as in the audio case, written with the condition
                // inverted: 1 when there is a video entry, 0 when audio only.
                rendererIndexOffset = (!audioOnly ? 1 : 0);

                rendererIndex = 2;
                // The subtitle position skips the video entry and every audio track. For example,
                // with video and two audio tracks, flat index 4 becomes renderer 2 track 4 - (2 +
                // 1) = 1.
                trackIndexWithoutRendererOffset = trackIndex - (_drmContentImpl.getAudioTracks().size() + rendererIndexOffset);
                nativePlayer.deselectRendererTrack(rendererIndex, trackIndexWithoutRendererOffset);

                // clearing the subtitle track to come back to default behavior
                _drmContentImpl.setSubtitleTrack(DRMContent.NO_SUBTITLE_TRACK);
                break;

            default:
                throw new DRMAgentException("Unhandled track type: " + ti.getTrackType(), DRMError.NOT_SUPPORTED);
        }
    }

    @Override
    public final int getAudioSessionId() {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final int getCurrentPosition() {
        // Returns 0 if we aren't initialised
        return nativePlayer == null ? 0 : (int) nativePlayer.getPosition();
    }

    @Override
    public final int getDuration() {
        // The engine's duration is narrowed to int the same way. seekTo uses this value as its
        // upper bound.
        return (int) nativePlayer.getDuration();
    }

    @Override
    public final int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public final int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public final boolean isLooping() {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final boolean isPlaying() {
        // The result is true only for a playable engine in PLAYING, BUFFERING or SEEKING. A seek
        // started while paused therefore reports true until the seek completes.
        if ((nativePlayer == null) || !nativePlayer.isPlayable()) {
            return false;
        } else {
            switch (stateMachine.getState()) {
                case PLAYING:
                case BUFFERING:
                case SEEKING:
                    return true;
                default:
                    return false;
            }
        }
    }

    @Override
    public final void pause() throws IllegalStateException {
        // The state machine is moved before the engine is told. If the transition is rejected, the
        // engine request is not made.
        stateMachine.transition(PlayerState.PAUSED);
        nativePlayer.setPlayWhenReady(false);
    }

    @Override
    public final void prepare() throws IOException, IllegalStateException {
        // The move to PREPARING comes first, so the READY callback will find PREPARING and call
        // notifyPrepared.
        stateMachine.transition(PlayerState.PREPARING);

        // since we must behave like the native Android MediaPlayer (essentially blocking prepare calls)
        // we must also block ourselves...
        nativePlayer.prepare();

        // this will block the thread until the prepared state is reached, or an error
        while (stateMachine.getState() != PlayerState.PREPARED) {
            if (stateMachine.getState() == PlayerState.ERROR) {
                throw new IOException("Preparation failed");
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                // we can't do anything about this...
                throw new IOException("Interrupted while waiting for preparation");
            }
        }
    }

    @Override
    public final void prepareAsync() throws IllegalStateException {
        // Unlike prepare(), this returns at once. The engine's prepare runs on a new thread, and
        // the result arrives through onPrepared or onError from the state listener.
        stateMachine.transition(PlayerState.PREPARING);

        new Thread(new Runnable() {
            @Override
            public void run() {
                nativePlayer.prepare();
            }
        }).start();
    }

    @Override
    public final void release() {

        long start = System.currentTimeMillis();

        // The previous state is captured before RELEASING is set, because the switch below and the
        // error check after releaseResources depend on it.
        final PlayerState previousState = stateMachine.getState();

        // marking that we are releasing
        stateMachine.transition(PlayerState.RELEASING);

        try {
            // States already finished or not yet playing go straight to END. BUFFERING, SEEKING
            // and PLAYING halt the engine and leave RELEASING for the idle callback to turn into
            // END. PAUSED matches no case, so it stays RELEASING until the engine reports idle.
            switch (previousState) {
                case ERROR:
                case END:
                case STOPPED:
                case COMPLETE:
                    // we are already in such state, moving on
                    stateMachine.transition(PlayerState.END);
                    break;

                case IDLE:
                case INITIALIZED:
                case PREPARING:
                case PREPARED:
                    // not playing yet, just switching state
                    stateMachine.transition(PlayerState.END);
                    break;

                case BUFFERING:
                case SEEKING:
                case PLAYING:
                    nativePlayer.halt();
                    break;
            }

            // Engine resources are released in every case, after the state switch. This includes
            // the already-finished states.
            nativePlayer.releaseResources();

            if (previousState != PlayerState.ERROR) {

                // let's synchronise on the state to get into stopped... expected ExoPlayer to finish
                boolean unlock = false;
                long lockTime = System.currentTimeMillis();
                // The loop spins without sleeping for at most 2000 ms, waiting for END, STOPPED or
                // ERROR. For example, releasing from PREPARED is already END and exits on the
                // first check, while releasing from PLAYING waits for the engine's idle report. On
                // timeout the state is left as it is and only the elapsed time is logged.
                while (!unlock && (System.currentTimeMillis() - lockTime < 2000)) {
                    switch (stateMachine.getState()) {
                        case END:
                        case STOPPED:
                            // that's what is expected
                            unlock = true;
                            break;
                        case ERROR:
                            AgentUtils.logError("ExoplayerMediaPlayer", "Suddenly entered error state, will bail");
                            unlock = true;
                            break;
                        default:
                            // nothing to do while not received
                    }
                }
            } else {
                // After an error there is no engine callback to wait for, so END is set directly.
                stateMachine.transition(PlayerState.END);
            }
            long end = System.currentTimeMillis();
            AgentUtils.logDebug("ExoplayerMediaPlayer", "Player released in %d milliseconds", (end - start));

        } catch (Exception e) {
            // errors during release are only logged
            AgentUtils.logError("ExoplayerMediaPlayer", "Error while releasing player: " + e.getMessage(), e);
        }
    }

    @Override
    public final void reset() {
        // nothing to be done here
        return;
    }

    @Override
    public final void seekTo(int msec) throws IllegalStateException {
        // state machine checking
        stateMachine.transition(PlayerState.SEEKING);

        // just protecting ExoPlayer against some unexpected (and unallowed by us...) user values
        msec = Math.min(Math.max(0, msec), getDuration());

        // invoking the seek method
        nativePlayer.seekTo(msec);
    }

    @Override
    public final void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final void setAudioStreamType(int streamtype) {
        // nothing to do here
    }

    @Override
    public final void setAuxEffectSendLevel(float level) {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException, IllegalArgumentException, SecurityException, IllegalStateException {
        stateMachine.transition(PlayerState.INITIALIZED);
    }

    @Override
    public final void setDisplay(SurfaceHolder sh) {
        // A null holder clears the engine's surface instead of passing null. setSurface below
        // follows the same rule.
        if (sh != null) {
            nativePlayer.setSurface(sh.getSurface());
        } else {
            nativePlayer.clearSurface();
        }
    }

    @Override
    public final void setLooping(boolean looping) {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final void setNextMediaPlayer(MediaPlayer next) {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener onBufferingUpdateListener) {
        this.onBufferingUpdateListener = onBufferingUpdateListener;
    }

    @Override
    public final void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    @Override
    public final void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        this.onErrorListener = listener;
    }

    @Override
    public final void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        this.onInfoListener = listener;
    }

    @Override
    public final android.media.MediaPlayer retrieveMediaPlayer() {
        return null;
    }

    @Override
    public final void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    @Override
    public final void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        this.onSeekCompleteListener = listener;
    }

    @Override
    public final void setOnTimedTextListener(MediaPlayer.OnTimedTextListener listener) {
        super.setOnTimedTextListener(listener);
        nativePlayer.addSubtitleListener(new PlaybackEngine.SubtitleListener() {
            @Override
            public final void onSubtitle(Subtitle subtitle) {
                subtitleAvailable(subtitle);
            }
        });
    }

    @Override
    public final void setOnVideoSizeChangedListener(MediaPlayer.OnVideoSizeChangedListener listener) {
        this.onVideoSizeChangedListener = listener;
    }

    @Override
    public final void setScreenOnWhilePlaying(boolean screenOn) {
        // ignoring this as this is to be handled in the app
        return;
    }

    @Override
    public final void setSurface(Surface surface) {
        if (surface != null) {
            nativePlayer.setSurface(surface);
        } else {
            nativePlayer.clearSurface();
        }
    }

    @Override
    public final void setVideoScalingMode(int mode) {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final void setVolume(float leftVolume, float rightVolume) {
        // Left and right must be equal; they become one engine volume. For example, (0.5f, 0.5f)
        // sets 0.5, while (1f, 0f) throws IllegalArgumentException.
        if (leftVolume != rightVolume) {
            throw new IllegalArgumentException("Different volumes left/rigth is not supported");
        }

        nativePlayer.setVolume(leftVolume);
    }

    @Override
    public final void setWakeMode(Context context, int mode) {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public final void start() throws IllegalStateException {
        // PLAYING is set immediately, even if the engine is not ready yet. The engine then plays
        // when ready, and its BUFFERING and READY reports adjust the state.
        stateMachine.transition(PlayerState.PLAYING);
        nativePlayer.setPlayWhenReady(true);
    }

    @Override
    public final void stop() throws IllegalStateException {
        // Only playback is paused on the engine. STOPPED then makes later buffering reports
        // ignored, and release() treats the player as finished.
        stateMachine.transition(PlayerState.STOPPED);
        nativePlayer.setPlayWhenReady(false);
    }

    @Override
    public final void setupClosedCaptionTrack(int trackIndex, boolean enabled) {

        if (enabled) {
            nativePlayer.selectRendererTrack(2, trackIndex);
        } else {
            nativePlayer.deselectRendererTrack(2, trackIndex);
        }
    }

    @Override
    public final void selectTrack(int trackIndex) throws IllegalStateException {

        prepareTrackInfos();

        MediaPlayer.TrackInfo ti = _trackInfos.get(trackIndex);

        // The offsets match deselectTrack. For example, with video and three audio tracks, flat 3
        // becomes audio renderer track 2, and flat 5 becomes subtitle track 5 - (3 + 1) = 1.
        final boolean audioOnly = NativeTrackHelper.isAudioOnly(_drmContentImpl);

        int rendererIndex, trackIndexWithoutRendererOffset;
        switch (ti.getTrackType()) {
            case 1:
                // video tracks are not handled
                break;

            case 2:
                DRMContent.AudioTrack selectedTrack = NativeTrackHelper.audioTrackAt(trackIndex, _drmContentImpl);
                // The content's audio track is updated before the engine call and looked up with
                // the flat index. The engine gets the renderer-relative index computed below.
                _drmContentImpl.setAudioTrack(selectedTrack);

                int rendererIndexOffset = (audioOnly ? 0 : 1);

                rendererIndex = 1;
                trackIndexWithoutRendererOffset = trackIndex - rendererIndexOffset;
                nativePlayer.selectRendererTrack(rendererIndex, trackIndexWithoutRendererOffset);
                break;

            case 3:
                DRMContent.SubtitleTrack subtitleTrack = NativeTrackHelper.subtitleTrackAt(trackIndex, _drmContentImpl);
                // The content's subtitle track is updated first, from the flat index. The engine
                // call below then uses the position within renderer 2.
                _drmContentImpl.setSubtitleTrack(subtitleTrack);

                rendererIndexOffset = (!audioOnly ? 1 : 0);

                rendererIndex = 2;
                trackIndexWithoutRendererOffset = trackIndex - (_drmContentImpl.getAudioTracks().size() + rendererIndexOffset);
                nativePlayer.selectRendererTrack(rendererIndex, trackIndexWithoutRendererOffset);
                break;

            default:
                throw new DRMAgentException("Unhandled track type: " + ti.getTrackType(), DRMError.NOT_SUPPORTED);
        }
    }

    @Override
    public final void setAudioTrack(DRMContent.AudioTrack audioTrack) {

        List<DRMContent.AudioTrack> audioTracks = _drmContentImpl.getAudioTracks();

        int rendererIndex = 1;
        // The track's position in the content's list is used directly as the renderer 1 index,
        // with no flat offset, because this call does not use the _trackInfos numbering.
        int trackIndexWithoutRendererOffset = NativeTrackHelper.findTrackIndex(audioTracks, audioTrack);

        nativePlayer.selectRendererTrack(rendererIndex, trackIndexWithoutRendererOffset);
        // The content's audio track changes only after the engine request, so a request that
        // throws leaves it unchanged.
        _drmContentImpl.setAudioTrack(audioTrack);
    }

    @Override
    public final void setAudioTrack(DRMContent.AudioTrack audioTrack, DRMContent.AudioQualityLevel audioQualityLevel) {
        // the quality level is not used with ExoPlayer
        setAudioTrack(audioTrack);
    }

    @Override
    public final void setSubtitleTrack(DRMContent.SubtitleTrack subtitleTrack) {

        // if the given one is already in use, we happily drop this call
        if (!SubtitleTrackHelper.isSame(subtitleTrack, _drmContentImpl.getSubtitleTrack())) {
            // fetching the list
            List<DRMContent.SubtitleTrack> subtitleTracks = _drmContentImpl.getSubtitleTracks();

            // The currently selected track is deselected by its index, looked up before the
            // content's subtitle track changes below.
            if (SubtitleTrackHelper.isSame(subtitleTrack, DRMContent.NO_SUBTITLE_TRACK)) {
                // deselecting the subtitle track
                nativePlayer.deselectRendererTrack(2, NativeTrackHelper.findTrackIndex(subtitleTracks, _drmContentImpl.getSubtitleTrack()));
            } else {
                // it is new on the other hand, let's request selection
                int rendererIndex = 2;
                // Selecting a different track sends no deselect for the previous one here;
                // renderer 2 is only asked to select the new position.
                int trackIndexWithoutRendererOffset = NativeTrackHelper.findTrackIndex(subtitleTracks, subtitleTrack);

                nativePlayer.selectRendererTrack(rendererIndex, trackIndexWithoutRendererOffset);
            }
            // The content's subtitle track changes only after the engine request. For that reason,
            // the deselect branch above still finds the old track in the list.
            _drmContentImpl.setSubtitleTrack(subtitleTrack);
        }
    }
}
