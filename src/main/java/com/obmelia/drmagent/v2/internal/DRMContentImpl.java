package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.HDMIControl;
import com.obmelia.drmagent.v2.internal.hls.EncryptionKey;
import com.obmelia.drmagent.v2.internal.hls.MediaPlaylist;
import com.obmelia.drmagent.v2.internal.hls.PlaylistParserCallback;
import com.obmelia.drmagent.v2.internal.nativeplayer.hls.HlsPlayerHelper;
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
    private final UUID uuid = UUID.randomUUID();
    private final List<QOSInfo.MediaFragment> mediaFragments = new CopyOnWriteArrayList<QOSInfo.MediaFragment>();
    private volatile MediaPlaylist playlist;
    private volatile DRMScheme scheme;
    private volatile HlsPlayerHelper helper;
    private volatile HDMIControl hdmiControl;
    private boolean downloadAndPlay;
    private volatile AudioTrack audioTrack = DEFAULT_AUDIO_TRACK;
    private volatile SubtitleTrack subtitleTrack = NO_SUBTITLE_TRACK;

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
     * headless HLS, starts the proxy.
     */
    public void open() throws Exception {
        URL url = contentUri.toURL();
        final boolean[] keyed = new boolean[1];
        PlaylistParserCallback keyFinder = new PlaylistParserCallback() {
            @Override
            public void writeEncryptionKey(EncryptionKey key) {
                if (!"NONE".equals(key.getMethod())) {
                    keyed[0] = true;
                }
            }
        };
        MediaPlaylist root = new MediaPlaylist(url, false);
        root.parse(keyFinder);
        // keys are written in media playlists: a master is judged by its first variant
        if (!root.variant && !root.getVariants().isEmpty()) {
            new MediaPlaylist(root.getVariants().get(0).getUrl(), false).parse(keyFinder);
        }
        playlist = root;
        scheme = keyed[0] ? requestedScheme : DRMScheme.CLEARTEXT;
        AgentUtils.debug(TAG, "Opened " + contentUri + ": " + scheme);
        if (configuration.isUseHeadlessHLS()) {
            helper = HlsPlayerHelper.create(this, Collections.<DRMHeaderInfo>emptyList(), url, uuid, 0, 0, true, root);
        }
    }

    /** Stops the proxy, if any. */
    public void release() {
        HlsPlayerHelper h = helper;
        if (h != null) {
            h.release();
        }
    }

    /** @return the content URL without its query and fragment */
    public String getStrippedUrl() {
        return contentUri.toString().split("[?#]", 2)[0];
    }

    public URI getOriginalContentURI() {
        return contentUri;
    }

    /** @return the format of every content the agent opens */
    public DRMContentFormat getDRMContentFormat() {
        return DRMContentFormat.HTTP_LIVE_STREAMING;
    }

    /** @return the root playlist, once opened */
    public MediaPlaylist getMediaPlaylist() {
        return playlist;
    }

    /** @return the audio renditions, or the single audio track of a content that names none */
    public List<AudioTrack> getAudioTracks() {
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
        if (playlist.variant) {
            return Collections.singletonList(SINGLE_VIDEO_QUALITY_LEVEL);
        }
        List<VideoQualityLevel> levels = new ArrayList<VideoQualityLevel>();
        for (MediaPlaylist variant : playlist.getVariants()) {
            levels.add(new VideoQualityLevel(VideoProfile.UNKNOWN, VideoProfileLevel.UNKNOWN, variant.getBitrate(),
                    0, 0, variant.getName()));
        }
        return levels;
    }

    public boolean isDownloadAndPlay() {
        return downloadAndPlay;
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
        return h != null ? h.getLocalUrl() : contentUri.toString();
    }

    /**
     * Without headless HLS, only a content that is itself a media playlist is judged.
     */
    @Override
    public boolean isLive() {
        HlsPlayerHelper h = helper;
        return h != null ? h.isLive() : playlist.isLive();
    }

    @Override
    public String toString() {
        return "DRMContent{" + contentUri + ", " + scheme + ", HDMI " + hdmiControl + "}";
    }
}
