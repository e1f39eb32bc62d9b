/*
 * Holds an immutable record of one cached content, as the download manager reports it: its address
 * and identifier, how much of it is cached, the quality level and tracks that were downloaded, and
 * its size and licence data. The constructor sets every value once, and the getters only read them
 * back.
 */
package com.obmelia.drmagent.v2;

import java.net.URI;
import java.util.List;

/**
 * What the agent's cache holds of one content.
 */
public class DRMCacheInfo {

    private final URI contentUri;
    private final String contentId;
    private final DRMCacheState state;
    private final DRMContent.VideoQualityLevel videoQualityLevel;
    /**
     * The track lists are stored as the caller passed them, not copied, so a caller that later
     * changes its list also changes what getAudioTracks and getSubtitleTracks return.
     */
    private final List<DRMContent.AudioTrack> audioTracks;
    private final List<DRMContent.SubtitleTrack> subtitleTracks;
    /**
     * Nothing checks the numbers, so a zero or negative duration, size or expiry is passed through
     * unchanged.
     */
    private final long duration;
    private final long totalSize;
    private final long expiryTime;
    private final String licenseType;

    public DRMCacheInfo(URI contentUri, String contentId, DRMCacheState state,
            DRMContent.VideoQualityLevel videoQualityLevel, List<DRMContent.AudioTrack> audioTracks,
            List<DRMContent.SubtitleTrack> subtitleTracks, long duration, long totalSize, long expiryTime,
            String licenseType) {
        this.contentUri = contentUri;
        this.contentId = contentId;
        this.state = state;
        this.videoQualityLevel = videoQualityLevel;
        this.audioTracks = audioTracks;
        this.subtitleTracks = subtitleTracks;
        this.duration = duration;
        this.totalSize = totalSize;
        this.expiryTime = expiryTime;
        this.licenseType = licenseType;
    }

    public URI getContentUri() {
        return contentUri;
    }

    public String getContentId() {
        return contentId;
    }

    public DRMCacheState getState() {
        return state;
    }

    public DRMContent.VideoQualityLevel getVideoQualityLevel() {
        return videoQualityLevel;
    }

    public List<DRMContent.AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        return subtitleTracks;
    }

    /** @return the duration in milliseconds */
    public long getDuration() {
        return duration;
    }

    /** @return the size in bytes of the whole content */
    public long getTotalSize() {
        return totalSize;
    }

    /** @return when the cached licence expires, in milliseconds since the epoch; 0 if unknown */
    public long getExpiryTime() {
        return expiryTime;
    }

    public String getLicenseType() {
        return licenseType;
    }
}
