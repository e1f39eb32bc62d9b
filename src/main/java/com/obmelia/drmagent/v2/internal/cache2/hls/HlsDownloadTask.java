/*
 * Carries a download request's options, handed to the DownloadOptions constructor, together with
 * the root HLS playlist that HlsDownloadSource reads after casting the options back to this type.
 */
package com.obmelia.drmagent.v2.internal.cache2.hls;

import com.obmelia.drmagent.v2.internal.cache2.DownloadOptions;
import com.obmelia.drmagent.v2.internal.hls.MediaPlaylist;

/**
 * What an HLS download takes: the request's options and the content's root playlist.
 */
public class HlsDownloadTask extends DownloadOptions {

    public final MediaPlaylist playlist;

    public HlsDownloadTask(DownloadOptions options, MediaPlaylist playlist) {
        super(options);
        this.playlist = playlist;
    }
}
