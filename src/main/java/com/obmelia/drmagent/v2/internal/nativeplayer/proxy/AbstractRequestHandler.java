/*
 * Base for the object that turns a segment entry into a stream for ProxyClass, holding the player
 * whose helper rewrites the playlists.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.proxy;

import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerBase;
import com.obmelia.drmagent.v2.internal.nativeplayer.SegmentMapping;

/**
 * Serves the segments of one content to the proxy; playlists come from its player helper.
 */
public abstract class AbstractRequestHandler {

    /**
     * ProxyClass calls this player's rewritePlaylist for playlist requests; the handler itself
     * answers only segments.
     */
    protected final NativePlayerBase player;

    protected AbstractRequestHandler(NativePlayerBase player) {
        this.player = player;
    }

    /**
     * Fills in the reply with the segment's stream, or leaves the stream null when there is none.
     */
    protected abstract void handleMediaSegment(SegmentMapping.Entry entry, ProxyMessages.Reply reply);
}
