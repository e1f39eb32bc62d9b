/*
 * Records one content's download state as a video track plus named audio and subtitle tracks, each
 * holding MediaPart records. The progress and size queries walk every part through tracks(), in
 * video, audio, subtitle order. writeFields and readFields serialize the URL, the times, the
 * licence type, the track descriptors and each track's parts in one fixed order. Every part is
 * nested as a full CacheItem record with its own tag. overwrite is set so each save replaces the
 * previous copy.
 */
package com.obmelia.drmagent.v2.internal.cache;

import com.obmelia.drmagent.v2.DRMContent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The download state of one content: its tracks, each a list of parts, each part the cache keys
 * of its data. It is stored again as it changes.
 */
public class CachedContentInfo extends CacheItem {

    public URL url;

    /** In milliseconds. */
    public long duration;

    /** When the licence of the content expires, in milliseconds since the epoch; 0 if unknown. */
    public long expiryTime;

    public String licenseType;

    /**
     * Starts as an empty placeholder with zero bitrate and size, so the counters work before a
     * real video track is set.
     */
    private VideoTrackInfo videoTrack = new VideoTrackInfo(0, 0, 0, null);

    /**
     * LinkedHashMap keeps insertion order, which is also the order tracks are stored and read
     * back.
     */
    private final Map<String, AudioTrackInfo> audioTracks = new LinkedHashMap<String, AudioTrackInfo>();

    private final Map<String, SubtitleTrackInfo> subtitleTracks = new LinkedHashMap<String, SubtitleTrackInfo>();

    public CachedContentInfo() {
        overwrite = true;
    }

    @Override
    public CacheItemType getType() {
        return CacheItemType.CACHED_MEDIA_INFO;
    }

    public VideoTrackInfo getVideoTrack() {
        return videoTrack;
    }

    public void setVideoTrack(VideoTrackInfo videoTrack) {
        this.videoTrack = videoTrack;
    }

    /** @return the audio tracks by name; the map may be changed */
    public Map<String, AudioTrackInfo> getAudioTracks() {
        return audioTracks;
    }

    /** @return the subtitle tracks by name; the map may be changed */
    public Map<String, SubtitleTrackInfo> getSubtitleTracks() {
        return subtitleTracks;
    }

    /**
     * Builds a fresh list on each call, with the video track first.
     */
    private List<MediaTrack> tracks() {
        List<MediaTrack> tracks = new ArrayList<MediaTrack>();
        tracks.add(videoTrack);
        tracks.addAll(audioTracks.values());
        tracks.addAll(subtitleTracks.values());
        return tracks;
    }

    /** @return whether the content has parts and all are cached */
    public boolean isComplete() {
        // any stays false when no track has parts, so an empty content counts as incomplete. One
        // uncached part ends the walk at once, while three parts all cached give true.
        boolean any = false;
        for (MediaTrack track : tracks()) {
            for (MediaPart part : track.getParts()) {
                if (!part.cached) {
                    return false;
                }
                any = true;
            }
        }
        return any;
    }

    /** @return the size in bytes of the cached parts */
    public long getCachedBytes() {
        // For example, parts of 100 and 200 bytes with only the first cached give 100 here and 300
        // from getTotalSize.
        long bytes = 0;
        for (MediaTrack track : tracks()) {
            for (MediaPart part : track.getParts()) {
                if (part.cached) {
                    bytes += part.size;
                }
            }
        }
        return bytes;
    }

    /** @return the size in bytes of all parts */
    public long getTotalSize() {
        long bytes = 0;
        for (MediaTrack track : tracks()) {
            for (MediaPart part : track.getParts()) {
                bytes += part.size;
            }
        }
        return bytes;
    }

    /** @return the size in bytes of the parts cached so far, where a download goes on from */
    public long totalSize() {
        // Gives the same value as getCachedBytes.
        return getCachedBytes();
    }

    /** @return how many video parts are cached */
    public int segmentCount() {
        // Counts only video parts; audio and subtitle parts are ignored.
        int count = 0;
        for (MediaPart part : videoTrack.getParts()) {
            if (part.cached) {
                count++;
            }
        }
        return count;
    }

    /** @return how many video parts the content has */
    public int totalSegments() {
        // Uncached parts count too: with 10 video parts of which 4 are cached, segmentCount gives
        // 4 and this gives 10.
        return videoTrack.getParts().size();
    }

    public long getDuration() {
        return duration;
    }

    public long getExpiryTime() {
        return expiryTime;
    }

    public String getLicenseType() {
        return licenseType;
    }

    @Override
    protected void writeFields(DataOutputStream out) throws IOException {
        // The URL is stored as text. readFields rebuilds it with new URL, which throws
        // MalformedURLException for text it cannot parse.
        writeString(out, url == null ? null : url.toString());
        out.writeLong(duration);
        out.writeLong(expiryTime);
        writeString(out, licenseType);
        // The four video fields stay in this order to match the constructor arguments in
        // readFields.
        out.writeInt(videoTrack.bitrate);
        out.writeInt(videoTrack.width);
        out.writeInt(videoTrack.height);
        writeString(out, videoTrack.name);
        videoTrack.writeParts(out);
        // Each map is stored as a count followed, per track, by its key, name, language and parts.
        out.writeInt(audioTracks.size());
        for (Map.Entry<String, AudioTrackInfo> e : audioTracks.entrySet()) {
            // Map keys go through writeUTF directly rather than writeString, so they must not be
            // null.
            out.writeUTF(e.getKey());
            writeString(out, e.getValue().name);
            writeString(out, e.getValue().language);
            e.getValue().writeParts(out);
        }
        out.writeInt(subtitleTracks.size());
        for (Map.Entry<String, SubtitleTrackInfo> e : subtitleTracks.entrySet()) {
            out.writeUTF(e.getKey());
            writeString(out, e.getValue().name);
            writeString(out, e.getValue().language);
            e.getValue().writeParts(out);
        }
    }

    @Override
    protected void readFields(DataInputStream in, InputStream source) throws IOException {
        String u = readString(in);
        url = u == null ? null : new URL(u);
        duration = in.readLong();
        expiryTime = in.readLong();
        licenseType = readString(in);
        // Java evaluates arguments left to right, so bitrate, width, height and name are read in
        // the order writeFields wrote them.
        videoTrack = new VideoTrackInfo(in.readInt(), in.readInt(), in.readInt(), readString(in));
        videoTrack.readParts(in);
        // Tracks read here are added to the maps already present, which are empty on a new info.
        for (int i = in.readInt(); i > 0; i--) {
            String k = in.readUTF();
            // Name is read before language, matching the write order.
            AudioTrackInfo track = new AudioTrackInfo(readString(in), readString(in));
            track.readParts(in);
            audioTracks.put(k, track);
        }
        for (int i = in.readInt(); i > 0; i--) {
            String k = in.readUTF();
            SubtitleTrackInfo track = new SubtitleTrackInfo(readString(in), readString(in));
            track.readParts(in);
            subtitleTracks.put(k, track);
        }
    }

    /**
     * A track of the content: its parts in play order.
     */
    public abstract static class MediaTrack {

        private final List<MediaPart> parts = new ArrayList<MediaPart>();

        public abstract String getType();

        public List<MediaPart> getParts() {
            return parts;
        }

        /**
         * Each part is written as a whole CacheItem record, tag and key included, so readParts can
         * parse it with CacheItem.read.
         */
        void writeParts(DataOutputStream out) throws IOException {
            out.writeInt(parts.size());
            for (MediaPart part : parts) {
                part.write(out);
            }
        }

        void readParts(DataInputStream in) throws IOException {
            for (int i = in.readInt(); i > 0; i--) {
                // The cast expects every nested record to carry the MEDIA_PART tag. The stream
                // passed is the DataInputStream, which MediaPart ignores.
                parts.add((MediaPart) CacheItem.read(in));
            }
        }
    }

    public static class VideoTrackInfo extends MediaTrack {

        final int bitrate;
        final int width;
        final int height;
        final String name;

        public VideoTrackInfo(int bitrate, int width, int height, String name) {
            this.bitrate = bitrate;
            this.width = width;
            this.height = height;
            this.name = name;
        }

        @Override
        public String getType() {
            return "video";
        }

        /**
         * Profile and level are not stored, so they are reported as UNKNOWN.
         */
        public DRMContent.VideoQualityLevel toDrmTrack() {
            return new DRMContent.VideoQualityLevel(DRMContent.VideoProfile.UNKNOWN,
                    DRMContent.VideoProfileLevel.UNKNOWN, bitrate, width, height, name);
        }
    }

    public static class AudioTrackInfo extends MediaTrack {

        final String name;
        final String language;

        public AudioTrackInfo(String name, String language) {
            this.name = name;
            this.language = language;
        }

        @Override
        public String getType() {
            return "audio";
        }

        public DRMContent.AudioTrack toDrmAudioTrack() {
            return new DRMContent.AudioTrack(name, language);
        }
    }

    public static class SubtitleTrackInfo extends MediaTrack {

        final String name;
        final String language;

        public SubtitleTrackInfo(String name, String language) {
            this.name = name;
            this.language = language;
        }

        @Override
        public String getType() {
            return "subtitle";
        }

        public DRMContent.SubtitleTrack toDrmSubtitleTrack() {
            return new DRMContent.SubtitleTrack(name, language);
        }
    }

    /**
     * One part of a track (a segment): the cache keys of its data, its size, and whether it is
     * cached.
     */
    public static class MediaPart extends CacheItem {

        public String id;

        public int index;

        public boolean cached;

        /** Whether the download of the part was handled; starts as cached. */
        public boolean done;

        /** The key under which a download of the part is marked in progress. */
        public String cacheKey;

        /** What the part holds (a VideoPart for a video part); not stored. */
        public PartInfo info;

        /** In bytes. */
        public long size;

        public final List<MediaTarget> targets = new ArrayList<MediaTarget>();

        @Override
        public CacheItemType getType() {
            return CacheItemType.MEDIA_PART;
        }

        /**
         * done and info are not written. On reading, done is restored from cached and info stays
         * null.
         */
        @Override
        protected void writeFields(DataOutputStream out) throws IOException {
            writeString(out, id);
            out.writeInt(index);
            out.writeBoolean(cached);
            writeString(out, cacheKey);
            out.writeLong(size);
            // Targets are stored as a count followed by each target's key and name.
            out.writeInt(targets.size());
            for (MediaTarget target : targets) {
                writeString(out, target.key);
                writeString(out, target.name);
            }
        }

        @Override
        protected void readFields(DataInputStream in, InputStream source) throws IOException {
            id = readString(in);
            index = in.readInt();
            cached = in.readBoolean();
            // A part stored as cached also counts as handled.
            done = cached;
            cacheKey = readString(in);
            size = in.readLong();
            // Targets come back as plain MediaTarget objects, so subclass fields such as an
            // HttpTarget's URL and range are not restored.
            for (int i = in.readInt(); i > 0; i--) {
                targets.add(new MediaTarget(readString(in), readString(in)));
            }
        }
    }

    /**
     * What a part holds.
     */
    public static class PartInfo {
    }

    /**
     * A part of the video track, of one quality level.
     */
    public static class VideoPart extends PartInfo {

        private final VideoInfo videoInfo;

        public VideoPart(VideoInfo videoInfo) {
            this.videoInfo = videoInfo;
        }

        public VideoInfo getVideoInfo() {
            return videoInfo;
        }
    }

    /**
     * The quality level of video parts.
     */
    public static class VideoInfo {

        /** In bits per second. */
        public int mBitRate;
    }

    /**
     * A piece of data of a part, cached under its key.
     */
    public static class MediaTarget {

        public String key;

        public String name;

        public MediaTarget(String key, String name) {
            this.key = key;
            this.name = name;
        }
    }
}
