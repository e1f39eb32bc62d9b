/*
 * Builds the renderers of a Smooth Streaming content through PlaybackEngine.createRenderers. It
 * asks the factory for a data source on every build and passes UNKNOWN_TIME as the duration; the
 * tracks come from the content's audio and subtitle lists.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.smoothstreaming;

import com.obmelia.android.exoplayer.DefaultLoadControl;
import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.TrackRenderer;
import com.obmelia.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.HttpDataSourceFactory;
import com.obmelia.drmagent.v2.internal.exoplayer.PlaybackEngine;

/**
 * The renderers of a Smooth Streaming content; the duration is the engine's to find in the
 * manifest, so it is unknown here.
 */
public final class SmoothStreamingRendererBuilder implements PlaybackEngine.RendererBuilder {

    private final DRMContentImpl content;
    private final HttpDataSourceFactory dataSourceFactory;

    public SmoothStreamingRendererBuilder(DRMContentImpl content, HttpDataSourceFactory dataSourceFactory,
                                          DefaultLoadControl loadControl, DefaultBandwidthMeter bandwidthMeter) {
        this.content = content;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public TrackRenderer[] buildRenderers() {
        // Each prepare calls this again, so each build uses the result of a new create call on the
        // factory.
        return PlaybackEngine.createRenderers(content, dataSourceFactory.create(), ExoPlayer.UNKNOWN_TIME);
    }
}
