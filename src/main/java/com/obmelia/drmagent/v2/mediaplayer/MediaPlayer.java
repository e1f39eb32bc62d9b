/*
 * Declares the player an application uses for one protected content. It has the platform
 * MediaPlayer's lifecycle, data source, display, volume and listener methods, plus the agent's own
 * choice of audio track, audio quality level, subtitle track and closed captions. The nested
 * listener interfaces and TrackInfo take the platform's shapes, with this player passed back in
 * each callback. retrieveMediaPlayer exposes the platform player behind an implementation, when
 * there is one.
 */
package com.obmelia.drmagent.v2.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The agent's player for one content, shaped like android.media.MediaPlayer, with the content's
 * tracks and quality levels. Listeners are called on the application's main thread.
 */
public interface MediaPlayer {

    /**
     * A track of the content: 1 video, 2 audio, 3 subtitle.
     */
    class TrackInfo {

        /**
         * One of the codes 1 video, 2 audio or 3 subtitle; the constructor does not check it.
         */
        private final int trackType;

        public TrackInfo(int trackType) {
            this.trackType = trackType;
        }

        public int getTrackType() {
            return trackType;
        }
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    interface OnCompletionListener {
        void onCompletion(MediaPlayer mp);
    }

    interface OnErrorListener {
        /**
         * The boolean follows the platform listener: true when the listener handled the error.
         */
        boolean onError(MediaPlayer mp, int what, int extra);
    }

    /**
     * what: 3 first frame, 700 video lagging, 701 buffering start, 702 buffering end, 801 not
     * seekable (live).
     */
    interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }

    interface OnVideoSizeChangedListener {
        void onVideoSizeChanged(MediaPlayer mp, int width, int height);
    }

    interface OnTimedTextListener {
        void onSubtitle(MediaPlayer mp, Subtitle subtitle);
    }

    TrackInfo[] getTrackInfo() throws IllegalStateException;

    void addTimedTextSource(String path, String mimeType)
            throws IOException, IllegalArgumentException, IllegalStateException;

    void addTimedTextSource(FileDescriptor fd, String mimeType)
            throws IllegalArgumentException, IllegalStateException;

    void addTimedTextSource(Context context, Uri uri, String mimeType)
            throws IOException, IllegalArgumentException, IllegalStateException;

    void addTimedTextSource(FileDescriptor fd, long offset, long length, String mime)
            throws IllegalArgumentException, IllegalStateException;

    void setDataSource(FileDescriptor fd) throws IOException, IllegalArgumentException, IllegalStateException;

    void setDataSource(FileDescriptor fd, long offset, long length)
            throws IOException, IllegalArgumentException, IllegalStateException;

    void setDataSource(String path)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    void setDataSource(Context context, Uri uri, Map<String, String> headers)
            throws IOException, IllegalArgumentException, SecurityException, IllegalStateException;

    void setOnTimedTextListener(OnTimedTextListener listener);

    /**
     * Returns the agent's track objects, which have no equals of their own; compare them with
     * AudioTrackHelper.isSame.
     */
    DRMContent.AudioTrack getAudioTrack();

    List<DRMContent.AudioTrack> getAudioTracks();

    void setAudioTrack(DRMContent.AudioTrack track);

    /**
     * Unlike the one-argument form, this also picks one of the track's quality levels.
     */
    void setAudioTrack(DRMContent.AudioTrack audioTrack, DRMContent.AudioQualityLevel qualityLevel);

    /**
     * Subtitle tracks are compared with SubtitleTrackHelper.isSame.
     */
    DRMContent.SubtitleTrack getSubtitleTrack();

    List<DRMContent.SubtitleTrack> getSubtitleTracks();

    void setSubtitleTrack(DRMContent.SubtitleTrack track);

    List<DRMContent.VideoQualityLevel> getVideoQualityLevels();

    /**
     * Takes a caption channel number and whether its captions are shown.
     */
    void setupClosedCaptionTrack(int channel, boolean enabled);

    void attachAuxEffect(int effectId);

    void selectTrack(int trackIndex) throws IllegalStateException;

    void deselectTrack(int trackIndex) throws IllegalStateException;

    int getAudioSessionId();

    int getCurrentPosition();

    int getDuration();

    int getVideoHeight();

    int getVideoWidth();

    boolean isLooping();

    boolean isPlaying();

    void pause() throws IllegalStateException;

    void prepare() throws IOException, IllegalStateException;

    void prepareAsync() throws IllegalStateException;

    void release();

    void reset();

    /**
     * msec is in milliseconds, the same unit as getCurrentPosition and getDuration.
     */
    void seekTo(int msec) throws IllegalStateException;

    void setAudioSessionId(int sessionId) throws IllegalArgumentException, IllegalStateException;

    void setAudioStreamType(int streamtype);

    void setAuxEffectSendLevel(float level);

    /**
     * setDisplay and setSurface are the two ways to give the video an output, as on the platform
     * player.
     */
    void setDisplay(SurfaceHolder sh);

    void setLooping(boolean looping);

    /**
     * Takes this interface rather than the platform type, so only agent players are chained.
     */
    void setNextMediaPlayer(MediaPlayer next);

    void setOnBufferingUpdateListener(OnBufferingUpdateListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    void setOnErrorListener(OnErrorListener listener);

    void setOnInfoListener(OnInfoListener listener);

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnSeekCompleteListener(OnSeekCompleteListener listener);

    void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener);

    /**
     * @return the platform player behind this one, or null when there is none
     */
    android.media.MediaPlayer retrieveMediaPlayer();

    void setScreenOnWhilePlaying(boolean screenOn);

    void setSurface(Surface surface);

    void setVideoScalingMode(int mode);

    /**
     * Left and right gains as on the platform player, from 0 for silent to 1 for full.
     */
    void setVolume(float leftVolume, float rightVolume);

    void setWakeMode(Context context, int mode);

    void start() throws IllegalStateException;

    void stop() throws IllegalStateException;
}
