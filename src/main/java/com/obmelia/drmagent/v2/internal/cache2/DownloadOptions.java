package com.obmelia.drmagent.v2.internal.cache2;

import com.obmelia.drmagent.v2.DRMContent;

import java.util.List;

/**
 * Runtime options taken from a download & play request.
 */
public class DownloadOptions {
    
	/**
	 * Video quality level to download
	 */
    public DRMContent.VideoQualityLevel videoQualityLevel;
    
    /**
     * Audio tracks to download
     */
    public List<DRMContent.AudioTrack> audioTracks;
    
    /**
     * Subtitle tracks to download
     */
    public List<DRMContent.SubtitleTrack> subtitleTracks;
    
    /**
     * Creates new options
     */
    public DownloadOptions(){}
    
    /**
     * Creates new options as a copy of another
     * @param options options to copy
     */
    public DownloadOptions(DownloadOptions options) {
        // Shallow copy: both track lists are shared with the source options, so a change to a list
        // shows in both.
        this.videoQualityLevel = options.videoQualityLevel;
        this.audioTracks = options.audioTracks;
        this.subtitleTracks = options.subtitleTracks;
    }
}
