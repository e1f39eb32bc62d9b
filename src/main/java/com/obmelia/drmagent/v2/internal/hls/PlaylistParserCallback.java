/*
 * Gives a playlist parser a set of hooks, one for each tag or segment it meets, with empty bodies
 * so that a subclass overrides only the ones it needs. The write methods only observe.
 * filterVariant and writeMediaTag also decide, because their return value stands in for the
 * variant or rendition and null drops it.
 */
package com.obmelia.drmagent.v2.internal.hls;

import java.net.URL;

/**
 * Receives the parts of a playlist, in order, as MediaPlaylist parses it. This base ignores them
 * and keeps every variant and rendition.
 */
public abstract class PlaylistParserCallback {

    /**
     * @param lengthHint the size of the playlist text in bytes
     */
    public void beginParse(URL url, int lengthHint) {
    }

    public void finishParse(MediaPlaylist playlist) {
    }

    public void writeVersion(int version) {
    }

    public void writeTargetDuration(int targetDuration) {
    }

    public void writeMediaSequence(int mediaSequenceNumber) {
    }

    /**
     * @param playlistType PlaylistKind.VOD or PlaylistKind.EVENT
     */
    public void writePlaylistType(int playlistType, String playlistTypeTag) {
    }

    public void writeEncryptionKey(EncryptionKey encryptionKey) {
    }

    public void writeDiscontinuity() {
    }

    public void writeMediaSegment(MediaSegment mediaSegment) {
    }

    public void writeEndOfList(boolean vodPlaylist, String eolTag) {
    }

    /**
     * @return the variant (EXT-X-STREAM-INF) to keep, or null to leave it out
     */
    public MediaPlaylist filterVariant(MediaPlaylist playlist) {
        // Returning the argument unchanged keeps every variant, and a subclass may return another
        // playlist in its place.
        return playlist;
    }

    /**
     * @return the rendition (EXT-X-MEDIA) to keep, or null to leave it out
     */
    public MediaPlaylist writeMediaTag(MediaPlaylist playlist) {
        return playlist;
    }
}
