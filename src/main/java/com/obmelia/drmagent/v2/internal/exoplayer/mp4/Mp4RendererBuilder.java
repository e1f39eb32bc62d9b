/*
 * Builds the renderers of an MP4 content through PlaybackEngine.createRenderers, with no data
 * source and an unknown duration, so the tracks come only from the content's own audio and
 * subtitle lists.
 */
package com.obmelia.drmagent.v2.internal.exoplayer.mp4;

import com.obmelia.android.exoplayer.DefaultLoadControl;
import com.obmelia.android.exoplayer.ExoPlayer;
import com.obmelia.android.exoplayer.TrackRenderer;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.exoplayer.PlaybackEngine;

/**
 * The renderers of an MP4 (CFF or PIFF) content, which the engine reads itself, with no HTTP data
 * source of the agent's; the duration is the engine's to find in the file, so it is unknown here.
 */
public final class Mp4RendererBuilder implements PlaybackEngine.RendererBuilder {

    private final DRMContentImpl content;

    public Mp4RendererBuilder(DRMContentImpl content, DefaultLoadControl loadControl) {
        this.content = content;
    }

    @Override
    public TrackRenderer[] buildRenderers() {
        // The null data source reaches both codec renderers and the text renderer.
        return PlaybackEngine.createRenderers(content, null, ExoPlayer.UNKNOWN_TIME);
    }
}
