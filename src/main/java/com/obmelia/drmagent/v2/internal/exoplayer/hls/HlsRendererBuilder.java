/*
 * Builds an HLS content's renderers after working out the duration. It takes the content's
 * playlist when that is a media playlist, or the first variant of a master, fetches and parses it
 * again, and sums the EXTINF durations of its segments. The total is passed in microseconds, or as
 * UNKNOWN_TIME while the playlist is live.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.hls;

import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.TrackRenderer;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.HttpDataSourceFactory;
import com.obmelia.drmagent.v2.internal.exoplayer.PlaybackEngine;
import com.obmelia.drmagent.v2.internal.hls.MediaPlaylist;
import com.obmelia.drmagent.v2.internal.hls.MediaSegment;
import com.obmelia.drmagent.v2.internal.hls.PlaylistParserCallback;

/**
 * The renderers of an HLS content: its media playlist (the root, or the first variant of a master
 * playlist) is loaded again for the duration, unknown while the playlist is live.
 */
public final class HlsRendererBuilder implements PlaybackEngine.RendererBuilder {

    private final DRMContentImpl content;
    private final HttpDataSourceFactory dataSourceFactory;

    public HlsRendererBuilder(DRMContentImpl content, HttpDataSourceFactory dataSourceFactory,
                              DefaultBandwidthMeter bandwidthMeter, int maxPlaylistChunks) {
        this.content = content;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public TrackRenderer[] buildRenderers() throws Exception {
        MediaPlaylist root = content.getMediaPlaylist();
        // root.variant is true for a media playlist, which is used as is. For a master, get(0)
        // throws IndexOutOfBoundsException when it lists no variants.
        MediaPlaylist media = new MediaPlaylist(root.variant ? root.getUrl() : root.getVariants().get(0).getUrl(),
                false);
        // A one-element array lets the anonymous callback add to the total, since a local double
        // cannot be changed from inside it.
        final double[] seconds = {0};
        media.parse(new PlaylistParserCallback() {
            @Override
            public void writeMediaSegment(MediaSegment mediaSegment) {
                seconds[0] += mediaSegment.getDuration();
            }
        });
        // Summing in seconds and rounding once avoids a rounding error per segment: segments of
        // 9.009 s and 0.991 s give 10 s, which is 10000000 µs.
        long durationUs = media.isLive() ? ExoPlayer.UNKNOWN_TIME : Math.round(seconds[0] * 1000000);
        return PlaybackEngine.createRenderers(content, dataSourceFactory.create(), durationUs);
    }
}
