/*
 * Pairs a playlist parse with the HlsPlaylistWriter that collects the rewritten text, so a caller
 * can parse through the context and then take the bytes from it.
 */
package com.obmelia.drmagent.v2.internal.hls;

/**
 * What a playlist is parsed with when the proxy serves it: the writer that rewrites it.
 */
public class ProxyPlaylistContext {

    private final HlsPlaylistWriter writer;

    public ProxyPlaylistContext(HlsPlaylistWriter writer) {
        this.writer = writer;
    }

    public HlsPlaylistWriter getWriter() {
        return writer;
    }

    /** @return the rewritten playlist, once parsed */
    public byte[] getPlaylistBytes() {
        return writer.getPlaylistBytes();
    }
}
