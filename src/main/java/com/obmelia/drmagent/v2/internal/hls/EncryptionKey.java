/*
 * Holds the METHOD, URI and IV of one key tag as MediaPlaylist's parser read them. Each may be
 * null when the tag omits it, and none changes after construction.
 */
package com.obmelia.drmagent.v2.internal.hls;

/**
 * An EXT-X-KEY of a playlist.
 */
public class EncryptionKey {

    private final String method;
    private final String uri;
    private final String iv;

    public EncryptionKey(String method, String uri, String iv) {
        this.method = method;
        this.uri = uri;
        this.iv = iv;
    }

    /** @return the METHOD, e.g. NONE or AES-128 */
    public String getMethod() {
        return method;
    }

    /** @return the key URI made absolute against the playlist, or null */
    public String getUri() {
        return uri;
    }

    /** @return the IV as written (hex with 0x), or null */
    public String getIv() {
        return iv;
    }
}
