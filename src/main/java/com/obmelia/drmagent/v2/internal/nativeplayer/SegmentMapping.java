/*
 * Resolves the local names a proxy is asked for into entries that carry a remote URL and, for
 * segments, the bitrate, sequence number and byte range. get looks a name up in its own map first
 * and asks MediaUrlMapper only on a miss. Because the first answer for a name is kept, a later
 * change to an entry's url is seen by every later request for that name. All access goes through
 * the synchronized get.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import java.util.HashMap;
import java.util.Map;

/**
 * The resources a proxy has been asked for, by local name: playlists (named by MediaUrlMapper)
 * and segments (registered there). An entry is kept, so that a change to it (a redirected URL)
 * holds for later requests.
 */
public final class SegmentMapping {

    /**
     * One resource the proxy serves.
     */
    public static final class Entry {

        /** The local name. */
        public final String id;

        /** The remote URL. */
        public volatile String url;

        /** True for a media playlist, false for a segment. */
        public final boolean isVariant;

        public final String resolution;

        /** In bits per second; -1 if unknown. */
        public final int bitrate;

        /** The media sequence number of a segment. */
        public final int index;

        public final String contentType;

        /** -1 without a byte range. */
        public final long rangeOffset;

        /** -1 without a byte range. */
        public final long rangeLength;

        /**
         * Built only by get. Playlists get bitrate -1, index 0 and no range; segments copy every
         * field from their media record.
         */
        Entry(String id, String url, boolean isVariant, String resolution, int bitrate, int index,
                String contentType, long rangeOffset, long rangeLength) {
            this.id = id;
            this.url = url;
            this.isVariant = isVariant;
            this.resolution = resolution;
            this.bitrate = bitrate;
            this.index = index;
            this.contentType = contentType;
            this.rangeOffset = rangeOffset;
            this.rangeLength = rangeLength;
        }
    }

    /**
     * Filled lazily by get and never emptied, so it holds one entry for each distinct name that
     * resolved.
     */
    private final Map<String, Entry> entries = new HashMap<String, Entry>();

    /**
     * @return the entry of the local name, or null if the name stands for nothing
     */
    public synchronized Entry get(String name) {
        Entry entry = entries.get(name);
        if (entry == null) {
            // A registered media record is checked first, so a name known both as media and as a
            // URL is served as a segment.
            MediaUrlMapper.MediaEntry media = MediaUrlMapper.getMedia(name);
            String url = MediaUrlMapper.getUrl(name);
            if (media != null) {
                entry = new Entry(name, media.url, false, media.resolution, media.bitrate, media.sequence,
                        media.contentType, media.rangeOffset, media.rangeLength);
            } else if (url != null && name.endsWith(".m3u8")) {
                entry = new Entry(name, url, true, null, -1, 0, "application/vnd.apple.mpegurl", -1, -1);
            } else {
                return null;
            }
            // Only names that resolved are cached, so a name that missed is asked of
            // MediaUrlMapper again on its next request.
            entries.put(name, entry);
        }
        return entry;
    }
}
