/*
 * Shared base for MediaPlayer implementations bound to one DRMContentImpl. Track queries are
 * answered from that content, track info is built from it once and then cached, and subtitle
 * callbacks are posted to the given main looper. Track-selection setters, closed-caption setup and
 * every addTimedTextSource overload do nothing here, and each setDataSource overload throws
 * UnsupportedOperationException.
 */
package com.obmelia.drmagent.v2.internal.mediaplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.PlayerType;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeTrackHelper;
import com.obmelia.drmagent.v2.mediaplayer.MediaPlayer;
import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.List;

public abstract class AbstractMediaPlayer implements MediaPlayer {

    /**
     * Handler on the main looper; subtitleAvailable posts listener calls through it.
     */
    protected final Handler _mainHandler;
    protected DRMContentImpl _drmContentImpl;
    protected PlayerType _playerType;
    /**
     * Built lazily by prepareTrackInfos and reused after that; null until first needed.
     */
    protected List<TrackInfo> _trackInfos;
    protected OnTimedTextListener _onTimedTextListener;

    /**
     * All three arguments are required and checked before any field is set.
     */
    public AbstractMediaPlayer(DRMContentImpl drmContent, Looper mainLooper, PlayerType playerType) {
        //parameter validation
        AgentUtils.checkNotNull("drmContent", drmContent);
        AgentUtils.checkNotNull("playerType", playerType);
        AgentUtils.checkNotNull("mainLooper", mainLooper);

        _playerType = playerType;
        _drmContentImpl = drmContent;
        // Runnables posted to this handler run on the thread of mainLooper, whatever thread posts
        // them.
        _mainHandler = new Handler(mainLooper);
    }

    protected void prepareTrackInfos() {
        // Built only on the first call; later calls keep that first list.
        if (_trackInfos == null) {
            _trackInfos = NativeTrackHelper.createTrackInfos(_drmContentImpl);
        }
    }

    @Override
    public TrackInfo[] getTrackInfo() throws IllegalStateException {
        prepareTrackInfos();

        // Returns a new array on each call, sized to the cached list.
        return _trackInfos.toArray(new TrackInfo[_trackInfos.size()]);
    }

    /**
     * Accepted and ignored. In this class the listener gets subtitles only through
     * subtitleAvailable.
     */
    @Override
    public void addTimedTextSource(String path, String mimeType)
            throws IOException, IllegalArgumentException, IllegalStateException {

    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, String mimeType)
            throws IllegalArgumentException, IllegalStateException {

    }

    @Override
    public void addTimedTextSource(Context context, Uri uri, String mimeType)
            throws IOException, IllegalArgumentException, IllegalStateException {

    }

    @Override
    public void addTimedTextSource(FileDescriptor fd, long offset, long length,
                                   String mime) throws IllegalArgumentException,
            IllegalStateException {

    }

    @Override
    public void setDataSource(FileDescriptor fd) throws IOException,
            IllegalArgumentException, IllegalStateException {
        // None of the setDataSource overloads here accepts a data source.
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public void setDataSource(FileDescriptor fd, long offset, long length)
            throws IOException, IllegalArgumentException, IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public void setDataSource(String path) throws IOException,
            IllegalArgumentException, SecurityException, IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    @Override
    public void setDataSource(Context context, Uri uri)
            throws IOException, IllegalArgumentException, SecurityException,
            IllegalStateException {
        throw new UnsupportedOperationException("Not Supported");
    }

    /**
     * Can be called from any thread; the listener is invoked on the main looper.
     */
    public void subtitleAvailable(final Subtitle subtitle) {
        // With no listener set, nothing is posted.
        if (_onTimedTextListener != null) {
            _mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the listener may be cleared between posting and
                    // running; whatever listener is set at run time receives the subtitle.
                    if (_onTimedTextListener != null) {
                        _onTimedTextListener.onSubtitle(AbstractMediaPlayer.this, subtitle);
                    }
                }
            });
        }
    }

    @Override
    public void setOnTimedTextListener(OnTimedTextListener listener) {
        // Setting null also stops deliveries that are already posted but not yet run.
        this._onTimedTextListener = listener;
    }

    @Override
    public DRMContent.AudioTrack getAudioTrack() {
        // The track getters delegate to the content, so they report whatever it currently holds.
        return _drmContentImpl.getAudioTrack();
    }

    @Override
    public List<DRMContent.AudioTrack> getAudioTracks() {
        return _drmContentImpl.getAudioTracks();
    }

    @Override
    public DRMContent.SubtitleTrack getSubtitleTrack() {
        return _drmContentImpl.getSubtitleTrack();
    }

    @Override
    public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        return _drmContentImpl.getSubtitleTracks();
    }

    /**
     * Ignored, so the content's reported track stays the same.
     */
    @Override
    public void setAudioTrack(DRMContent.AudioTrack track) {
        // This is a no-op
    }

    @Override
    public void setAudioTrack(DRMContent.AudioTrack audioTrack, DRMContent.AudioQualityLevel qualityLevel) {
        // This is a no-op
    }

    @Override
    public void setSubtitleTrack(DRMContent.SubtitleTrack track) {
        // This is a no-op
    }

    @Override
    public List<DRMContent.VideoQualityLevel> getVideoQualityLevels() {
        return _drmContentImpl.getVideoQualityLevels();
    }

    @Override
    public void setupClosedCaptionTrack(int channel, boolean enabled) {
        // This is a no-op
    }
}
