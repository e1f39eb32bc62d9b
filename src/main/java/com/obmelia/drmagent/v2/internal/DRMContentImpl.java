/*
 * Represents one HLS content as the agent opens it. open fetches the root playlist, plus the first
 * variant when the root is a master, and watches for an encryption key to choose between the
 * requested scheme and CLEARTEXT. With headless HLS it then starts a player helper, whose local
 * URL becomes the playback URL. The track and quality getters read the parsed playlist, so open
 * must have run first. When a download-and-play request is set, open registers a download with the
 * agent's download manager and relays its progress to the content's event listener. Meanwhile the
 * state moves from DOWNLOADING or OPEN_AND_DOWNLOADING back to OPEN.
 */
package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMContentState;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.HDMIControl;
import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.cache2.DownloadListener;
import com.obmelia.drmagent.v2.internal.cache2.DownloadManagerImpl;
import com.obmelia.drmagent.v2.internal.hls.EncryptionKey;
import com.obmelia.drmagent.v2.internal.hls.MediaPlaylist;
import com.obmelia.drmagent.v2.internal.hls.PlaylistParserCallback;
import com.obmelia.drmagent.v2.internal.nativeplayer.hls.HlsPlayerHelper;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HLS content opened by the agent: its playlist is fetched and parsed, its scheme found, and,
 * with headless HLS, a player helper serves it to a separate player through a local proxy.
 */
public class DRMContentImpl implements DRMContent {

    private static final String TAG = "DRMContent";

    private final URI contentUri;
    private final DRMScheme requestedScheme;
    private final DRMAgentConfiguration configuration;
    /**
     * Random for each instance and handed to the player helper.
     */
    private final UUID uuid = UUID.randomUUID();
    /**
     * Copy-on-write, so records can be added while another thread iterates the list.
     */
    private final List<QOSInfo.MediaFragment> mediaFragments = new CopyOnWriteArrayList<QOSInfo.MediaFragment>();
    /**
     * Null until load succeeds; open checks it so the content is loaded only once.
     */
    private volatile MediaPlaylist playlist;
    private volatile DRMScheme scheme;
    private volatile HlsPlayerHelper helper;
    private volatile HDMIControl hdmiControl;
    private volatile AudioTrack audioTrack = DEFAULT_AUDIO_TRACK;
    private volatile SubtitleTrack subtitleTrack = NO_SUBTITLE_TRACK;
    private volatile DRMContentState state = DRMContentState.CLOSED;
    private volatile DRMContent.DownloadAndPlayRequest downloadAndPlayRequest;
    private volatile DownloadManager.DownloadEventListener downloadEventListener;
    private volatile UUID downloadAndPlayIdentifier;

    /**
     * @param scheme the scheme a keyed content is taken to use
     */
    public DRMContentImpl(URI contentUri, DRMScheme scheme, DRMAgentConfiguration configuration) {
        this.contentUri = contentUri;
        this.requestedScheme = scheme;
        this.configuration = configuration;
    }

    /**
     * Fetches and parses the playlist (through the agent's listeners), finds the scheme and, with
     * headless HLS, starts the proxy; done once. Then a download-and-play content starts its
     * download.
     */
    public void open() throws Exception {
        // A content that is already loaded is not fetched again, but a download request set since
        // then still starts here.
        if (playlist == null) {
            load();
        }
        if (downloadAndPlayRequest != null) {
            startDownload();
        }
    }

    private void load() throws Exception {
        URL url = contentUri.toURL();
        // A one-slot array is used because the anonymous callback can only capture effectively
        // final locals, yet it must report back.
        final boolean[] keyed = new boolean[1];
        PlaylistParserCallback keyFinder = new PlaylistParserCallback() {
            @Override
            public void writeEncryptionKey(EncryptionKey key) {
                // A key whose method is NONE means no encryption, so it does not count.
                if (!"NONE".equals(key.getMethod())) {
                    keyed[0] = true;
                }
            }
        };
        MediaPlaylist root = new MediaPlaylist(url, false);
        root.parse(keyFinder);
        // keys are written in media playlists: a master is judged by its first variant
        if (!root.variant && !root.getVariants().isEmpty()) {
            // Only variant 0 is parsed; the other variants are not checked for keys.
            new MediaPlaylist(root.getVariants().get(0).getUrl(), false).parse(keyFinder);
        }
        playlist = root;
        // If any key was seen, the scheme asked for is used; otherwise the result is CLEARTEXT,
        // even if PLAYREADY was asked for.
        scheme = keyed[0] ? requestedScheme : DRMScheme.CLEARTEXT;
        AgentUtils.debug(TAG, "Opened " + contentUri + ": " + scheme);
        if (configuration.isUseHeadlessHLS()) {
            helper = HlsPlayerHelper.create(this, Collections.<DRMHeaderInfo>emptyList(), url, uuid, 0, 0, true, root);
        }
        // Set last, so a load that throws leaves the state CLOSED.
        state = DRMContentState.OPEN;
    }

    /** Stops the proxy, if any. */
    public void release() {
        // Read once into a local, so a concurrent change to the field cannot cause a call on null.
        HlsPlayerHelper h = helper;
        if (h != null) {
            h.release();
        }
        state = DRMContentState.CLOSED;
    }

    /** @return the content URL without its query and fragment */
    public String getStrippedUrl() {
        // Example: a.m3u8?t=1#x gives a.m3u8; the limit of 2 splits only at the first ? or #.
        return contentUri.toString().split("[?#]", 2)[0];
    }

    /** @return the audio renditions, or the single audio track of a content that names none */
    public List<AudioTrack> getAudioTracks() {
        // Reads the parsed playlist, so calling this before open throws NullPointerException.
        List<AudioTrack> tracks = playlist.getAudioTracks();
        return tracks.isEmpty() ? Collections.singletonList(SINGLE_AUDIO_TRACK) : tracks;
    }

    /** @return the audio track chosen for playing, DEFAULT_AUDIO_TRACK until one is */
    public AudioTrack getAudioTrack() {
        return audioTrack;
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    public List<SubtitleTrack> getSubtitleTracks() {
        // Unlike the audio tracks, an empty list comes back empty, with no single track added.
        return playlist.getSubtitleTracks();
    }

    /** @return the subtitle track chosen for playing, NO_SUBTITLE_TRACK until one is */
    public SubtitleTrack getSubtitleTrack() {
        return subtitleTrack;
    }

    public void setSubtitleTrack(SubtitleTrack subtitleTrack) {
        this.subtitleTrack = subtitleTrack;
    }

    /** @return one level per variant, or the single level of a content that is one media playlist */
    public List<VideoQualityLevel> getVideoQualityLevels() {
        // variant is true when the root is itself a media playlist, which then has just one level.
        if (playlist.variant) {
            return Collections.singletonList(SINGLE_VIDEO_QUALITY_LEVEL);
        }
        List<VideoQualityLevel> levels = new ArrayList<VideoQualityLevel>();
        for (MediaPlaylist variant : playlist.getVariants()) {
            // Width and height stay 0; only the bitrate and name come from the variant.
            levels.add(new VideoQualityLevel(VideoProfile.UNKNOWN, VideoProfileLevel.UNKNOWN, variant.getBitrate(),
                    0, 0, variant.getName()));
        }
        return levels;
    }

    public boolean isDownloadAndPlay() {
        // True as soon as a request is set, even before any download has started.
        return downloadAndPlayRequest != null;
    }

    /** Records a segment download in the content's QoS audit. */
    public void addMediaFragment(QOSInfo.MediaFragment fragment) {
        mediaFragments.add(fragment);
    }

    @Override
    public DRMScheme getDRMScheme() {
        return scheme;
    }

    @Override
    public void setHDMIControl(HDMIControl hdmiControl) {
        this.hdmiControl = hdmiControl;
    }

    @Override
    public String getPlaybackUrl() {
        HlsPlayerHelper h = helper;
        // Without a helper, the original URI is played directly, query included.
        return h != null ? h.getLocalUrl() : contentUri.toString();
    }

    /**
     * Without headless HLS, only a content that is itself a media playlist is judged.
     */
    @Override
    public boolean isLive() {
        HlsPlayerHelper h = helper;
        // With a helper, the helper's view of liveness is used.
        return h != null ? h.isLive() : playlist.isLive();
    }

    @Override
    public String toString() {
        return "DRMContent{" + contentUri + ", " + scheme + ", HDMI " + hdmiControl + "}";
    }

    /**
     * Registers the content's download with the agent's download manager and starts it; its
     * progress goes to the content's download event listener.
     */
    private void startDownload() {
        // An agent must exist, because AgentUtils.agent is set by the DRMAgentImpl constructor.
        DownloadManagerImpl manager = AgentUtils.agent.getDownloadManager();
        downloadAndPlayIdentifier = manager.downloadAndPlay(downloadAndPlayRequest, this, new DownloadListener() {
            @Override
            public void onDownloadStarted(int cachedSegments, int totalSegments, int cachedSize) {
                // Each callback reads the listener once, so a listener set to null in between
                // cannot cause a call on null, and a newly set one gets the next event.
                DownloadManager.DownloadEventListener l = downloadEventListener;
                if (l != null) {
                    l.started(DRMContentImpl.this, cachedSegments, totalSegments, cachedSize);
                }
            }

            @Override
            public void onSegmentCached(int segmentIndex, int cachedSegments, int totalSegments, int cachedSize) {
                DownloadManager.DownloadEventListener l = downloadEventListener;
                if (l != null) {
                    l.segmentDownloaded(DRMContentImpl.this, cachedSegments, totalSegments, cachedSize, segmentIndex);
                }
            }

            @Override
            public void onDownloadCompleted(int totalSegments, int cachedSize) {
                // Complete, error and stopped all return the state to OPEN, even for a content
                // with no proxy.
                state = DRMContentState.OPEN;
                DownloadManager.DownloadEventListener l = downloadEventListener;
                if (l != null) {
                    l.complete(DRMContentImpl.this, totalSegments, cachedSize);
                }
            }

            @Override
            public void onDownloadError(DRMError error) {
                state = DRMContentState.OPEN;
                DownloadManager.DownloadEventListener l = downloadEventListener;
                if (l != null) {
                    l.error(DRMContentImpl.this, error);
                }
            }

            @Override
            public void onDownloadStopped(int cachedSegments, int totalSegments, int cachedSize) {
                state = DRMContentState.OPEN;
                DownloadManager.DownloadEventListener l = downloadEventListener;
                if (l != null) {
                    l.stopped(DRMContentImpl.this, cachedSegments, totalSegments, cachedSize);
                }
            }
        });
        // Set before the download starts, so the OPEN written by an early completion callback is
        // not overwritten afterwards.
        state = helper != null ? DRMContentState.OPEN_AND_DOWNLOADING : DRMContentState.DOWNLOADING;
        // The identifier is stored first, so getDownloadAndPlayIdentifier can read it while the
        // download runs.
        manager.startDownload(downloadAndPlayIdentifier);
    }

    @Override
    public URI getOriginalContentURI() {
        return contentUri;
    }

    @Override
    public DRMContentFormat getDRMContentFormat() {
        // Always HLS, the only format getDRMContent opens.
        return DRMContentFormat.HTTP_LIVE_STREAMING;
    }

    @Override
    public DRMContentState getDRMContentState() {
        return state;
    }

    @Override
    public void setDownloadAndPlayRequest(DRMContent.DownloadAndPlayRequest request) {
        // Takes effect at the next open, while isDownloadAndPlay turns true at once.
        this.downloadAndPlayRequest = request;
    }

    @Override
    public DownloadManager.DownloadEventListener getDownloadEventListener() {
        return downloadEventListener;
    }

    @Override
    public void setDownloadEventListener(DownloadManager.DownloadEventListener listener) {
        this.downloadEventListener = listener;
    }

    @Override
    public UUID getDownloadAndPlayIdentifier() {
        return downloadAndPlayIdentifier;
    }

    /** @return the root playlist, once opened */
    public MediaPlaylist getMediaPlaylist() {
        return playlist;
    }

    /** The agent opens HLS contents only. */
    public SmoothManifest getSmoothManifest() {
        // Always throws DRMAgentException with NOT_SUPPORTED, whatever the content.
        throw new DRMAgentException("Smooth Streaming is not supported: " + contentUri, DRMError.NOT_SUPPORTED);
    }

    /** The agent opens HLS contents only. */
    public MP4Manifest getMP4Manifest() {
        throw new DRMAgentException("CFF/PIFF is not supported: " + contentUri, DRMError.NOT_SUPPORTED);
    }
}
