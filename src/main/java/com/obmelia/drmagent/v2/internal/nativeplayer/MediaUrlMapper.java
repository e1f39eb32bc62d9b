/*
 * Maps remote URLs to short local names of the form media<n>.<ext> and back, and keeps a table of
 * registered segments by name. All state is static and shared by the whole process. Every method
 * is synchronized on the class, so the two name maps, the counter and the segment table change
 * together. Nothing is ever removed, so the maps grow with every distinct URL and name seen.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The local names under which the proxy offers remote playlists and segments. A name is made once
 * per URL and kept for the life of the process, so a playlist that is fetched again gets the same
 * names; segments are also registered with what the proxy needs to serve them.
 */
public final class MediaUrlMapper {

    public enum MediaType {
        MEDIA_SEGMENT
    }

    /**
     * A registered segment.
     */
    public static final class MediaEntry {

        public final String name;
        public final UUID contentId;
        public final String url;
        public final MediaType type;
        public final String resolution;
        public final boolean isVariant;
        public final String trackId;
        public final String contentType;
        public final int sequence;
        /** In seconds. */
        public final double duration;
        /** -1 if unknown. */
        public final int bitrate;
        /** -1 without a byte range. */
        public final long rangeOffset;
        /** -1 without a byte range. */
        public final long rangeLength;
        /** In milliseconds. */
        public long startTime;
        /**
         * Like startTime, this is not set by the constructor, so it is 0 until assigned. These two
         * are the only fields that can change after registration.
         */
        public long originalStartTime;

        MediaEntry(String name, UUID contentId, String url, MediaType type, String resolution, boolean isVariant,
                String trackId, String contentType, int sequence, double duration, int bitrate, long rangeOffset,
                long rangeLength) {
            this.name = name;
            this.contentId = contentId;
            this.url = url;
            this.type = type;
            this.resolution = resolution;
            this.isVariant = isVariant;
            this.trackId = trackId;
            this.contentType = contentType;
            this.sequence = sequence;
            this.duration = duration;
            this.bitrate = bitrate;
            this.rangeOffset = rangeOffset;
            this.rangeLength = rangeLength;
        }
    }

    private static final Map<String, String> namesByUrl = new HashMap<String, String>();
    private static final Map<String, String> urlsByName = new HashMap<String, String>();
    private static final Map<String, MediaEntry> media = new HashMap<String, MediaEntry>();
    /**
     * The last number handed out, so names start at media1 and a number is never reused.
     */
    private static int lastId;

    private MediaUrlMapper() {
    }

    /**
     * @param url the remote URL, or any string naming one resource
     * @param extension the extension of the name (e.g. "m3u8"); null takes the one of the URL's
     *        path, if any
     * @return the local name of the URL, the same for the same URL
     */
    public static synchronized String createUniqueName(String url, String extension) {
        String name = namesByUrl.get(url);
        if (name == null) {
            if (extension == null) {
                // Drops the query and fragment, then keeps the text after the last slash. With no
                // slash, lastIndexOf gives -1, so the whole string is kept.
                String path = url.split("[?#]", 2)[0];
                path = path.substring(path.lastIndexOf('/') + 1);
                int dot = path.lastIndexOf('.');
                // A suffix counts only if it has at most five characters after the dot. For
                // '/a/seg12.ts?x=1' the path is 'seg12.ts', dot is 5 and 8 - 5 = 3, so the
                // extension is 'ts'. 'clip.segment' gives 12 - 4 = 8, so it gets no extension.
                extension = dot >= 0 && path.length() - dot <= 6 ? path.substring(dot + 1) : null;
            }
            // A path ending in a dot, such as 'seg.', yields an empty extension, which adds no
            // suffix. With lastId at 6, the 'seg12.ts' example becomes 'media7.ts'.
            name = "media" + (++lastId) + (extension == null || extension.isEmpty() ? "" : "." + extension);
            namesByUrl.put(url, name);
            urlsByName.put(name, url);
        }
        return name;
    }

    /**
     * @return the string the name was made for, or null
     */
    public static synchronized String getUrl(String uniqueName) {
        return urlsByName.get(uniqueName);
    }

    public static synchronized MediaEntry registerMedia(String uniqueName, UUID contentId, String url, MediaType type,
            String resolution, boolean isVariant, String trackId, String contentType, int sequence, double duration,
            int bitrate, long rangeOffset, long rangeLength) {
        MediaEntry entry = new MediaEntry(uniqueName, contentId, url, type, resolution, isVariant, trackId,
                contentType, sequence, duration, bitrate, rangeOffset, rangeLength);
        // A second registration under the same name replaces the first entry.
        media.put(uniqueName, entry);
        return entry;
    }

    /**
     * @return the segment registered under the name, or null
     */
    public static synchronized MediaEntry getMedia(String uniqueName) {
        return media.get(uniqueName);
    }
}
