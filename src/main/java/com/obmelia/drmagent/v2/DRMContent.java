/*
 * Defines what one opened content offers: its scheme, playback URL, live flag, format, life state
 * and download-and-play settings, plus the value types that describe its tracks and quality
 * levels. Shared constants stand for special choices such as no subtitles or a single level. The
 * nested types keep Object's equals, so a constant can be told apart from an identical-looking
 * instance only by reference, and code must compare against the constant itself with ==. A
 * download is set up by giving the content a DownloadAndPlayRequest and an event listener before
 * DownloadManager.download runs.
 */
package com.obmelia.drmagent.v2;

import com.obmelia.drmagent.v2.download.DownloadManager;

import java.net.URI;
import java.util.List;
import java.util.UUID;

/**
 * A content opened by the agent.
 */
public interface DRMContent {

    /** The one audio track of a content that names none. */
    AudioTrack SINGLE_AUDIO_TRACK = new AudioTrack(null, null);

    /** The one quality level of a content that offers no variants. */
    VideoQualityLevel SINGLE_VIDEO_QUALITY_LEVEL = new VideoQualityLevel(VideoProfile.UNKNOWN,
            VideoProfileLevel.UNKNOWN, 0, 0, 0, null);

    /** The audio track of a content whose player was asked for none: its default one. */
    AudioTrack DEFAULT_AUDIO_TRACK = new AudioTrack(null, null);

    /** The subtitle track of a content shown without subtitles. */
    SubtitleTrack NO_SUBTITLE_TRACK = new SubtitleTrack(null, null);

    /**
     * @return the scheme found in the content: CLEARTEXT when it carries no key
     */
    DRMScheme getDRMScheme();

    void setHDMIControl(HDMIControl hdmiControl);

    /**
     * @return the URL a player plays the content from: the agent's local proxy with headless HLS,
     *         else the content's own URL
     */
    String getPlaybackUrl();

    /**
     * @return whether the content is a live stream, whose playlists still grow
     */
    boolean isLive();

    /**
     * An audio rendition of a content.
     */
    class AudioTrack {

        /**
         * Both fields may be null, as they are in the shared single and default tracks.
         */
        private final String name;
        private final String language;

        public AudioTrack(String name, String language) {
            this.name = name;
            this.language = language;
        }

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        @Override
        public String toString() {
            // Null fields print as the word null, so each shared track shows as AudioTrack{null,
            // null}.
            return "AudioTrack{" + name + ", " + language + "}";
        }
    }

    /**
     * A subtitle rendition of a content.
     */
    class SubtitleTrack {

        /**
         * May be null, as in NO_SUBTITLE_TRACK.
         */
        private final String name;
        private final String language;

        public SubtitleTrack(String name, String language) {
            this.name = name;
            this.language = language;
        }

        public String getName() {
            return name;
        }

        public String getLanguage() {
            return language;
        }

        @Override
        public String toString() {
            return "SubtitleTrack{" + name + ", " + language + "}";
        }
    }

    /**
     * A quality level of an audio track.
     */
    class AudioQualityLevel {
    }

    /**
     * Has a single UNKNOWN value, which every level built in this code uses.
     */
    enum VideoProfile {
        UNKNOWN
    }

    /**
     * Likewise holds only UNKNOWN.
     */
    enum VideoProfileLevel {
        UNKNOWN
    }

    /**
     * A video quality level (one HLS variant).
     */
    class VideoQualityLevel {

        private final VideoProfile profile;
        private final VideoProfileLevel profileLevel;
        /**
         * No range is checked: the shared special levels use 0 for bitrate, width and height.
         */
        private final int bitrate;
        private final int width;
        private final int height;
        /**
         * Null in the shared special levels; for a variant level it is the variant's name.
         */
        private final String name;

        public VideoQualityLevel(VideoProfile profile, VideoProfileLevel profileLevel, int bitrate, int width,
                int height, String name) {
            this.profile = profile;
            this.profileLevel = profileLevel;
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
            this.name = name;
        }

        public VideoProfile getProfile() {
            return profile;
        }

        public VideoProfileLevel getProfileLevel() {
            return profileLevel;
        }

        /** @return bits per second */
        public int getBitrate() {
            return bitrate;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            // Example: bitrate 800000, size 640x360 and name hi print as VideoQualityLevel{800000,
            // 640x360, hi}.
            return "VideoQualityLevel{" + bitrate + ", " + width + "x" + height + ", " + name + "}";
        }
    }

    /** The quality level that asks for audio only. */
    VideoQualityLevel AUDIO_ONLY_VIDEO_QUALITY_LEVEL = new VideoQualityLevel(VideoProfile.UNKNOWN,
            VideoProfileLevel.UNKNOWN, 0, 0, 0, null);

    /**
     * The URI the content was opened with, including any query.
     */
    URI getOriginalContentURI();

    DRMContentFormat getDRMContentFormat();

    /**
     * Reports one of the DRMContentState values, which changes as the content opens, downloads and
     * is released.
     */
    DRMContentState getDRMContentState();

    /**
     * @return whether the content is downloaded into the cache, and played from there
     */
    boolean isDownloadAndPlay();

    /**
     * Makes the content download-and-play: {@link DownloadManager#download} downloads what the
     * request names.
     */
    void setDownloadAndPlayRequest(DownloadAndPlayRequest request);

    DownloadManager.DownloadEventListener getDownloadEventListener();

    /**
     * The listener is read at each progress event, so setting a new one, or null, redirects or
     * silences the events that follow.
     */
    void setDownloadEventListener(DownloadManager.DownloadEventListener listener);

    /**
     * @return the identifier of the content's download, once it started
     */
    UUID getDownloadAndPlayIdentifier();

    /** Stops serving the content. */
    void release();

    /**
     * What a download of a content takes: one video quality level, and audio and subtitle tracks.
     */
    class DownloadAndPlayRequest {

        /**
         * The fields are public and not final, so anyone holding the request can change them, and
         * the lists are kept exactly as passed.
         */
        public VideoQualityLevel mVideoQualityLevel;
        public List<AudioTrack> mAudioTracks;
        public List<SubtitleTrack> mSubtitleTracks;

        public DownloadAndPlayRequest(VideoQualityLevel videoQualityLevel, List<AudioTrack> audioTracks,
                List<SubtitleTrack> subtitleTracks) {
            this.mVideoQualityLevel = videoQualityLevel;
            this.mAudioTracks = audioTracks;
            this.mSubtitleTracks = subtitleTracks;
        }
    }
}
