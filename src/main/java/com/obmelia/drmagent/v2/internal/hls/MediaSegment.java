/*
 * Holds one segment entry of a media playlist as the parser found it: where it is, its EXTINF
 * line, its place in the sequence, its timing and its optional byte range. Every field is final
 * and set once by the package-private constructor, so only code in the hls package creates
 * segments, and a segment never changes afterwards.
 */
package com.obmelia.drmagent.v2.internal.hls;

import java.net.URL;

/**
 * A media segment of a playlist.
 */
public class MediaSegment {

    private final URL url;
    private final String uri;
    private final String infoLine;
    private final int sequenceNumber;
    private final double duration;
    private final long startTime;
    /**
     * Both byte-range fields hold -1 when the segment has no EXT-X-BYTERANGE, and hasByteRange
     * decides by the length alone.
     */
    private final long byteRangeLength;
    private final long byteRangeOffset;

    MediaSegment(URL url, String uri, String infoLine, int sequenceNumber, double duration, long startTime,
            long byteRangeLength, long byteRangeOffset) {
        this.url = url;
        this.uri = uri;
        this.infoLine = infoLine;
        this.sequenceNumber = sequenceNumber;
        this.duration = duration;
        this.startTime = startTime;
        this.byteRangeLength = byteRangeLength;
        this.byteRangeOffset = byteRangeOffset;
    }

    /** @return the URI made absolute against the playlist, or null if it can't be */
    public URL getUrl() {
        return url;
    }

    /** @return the URI as written */
    public String getUri() {
        return uri;
    }

    /** @return the EXTINF line as written */
    public String getInfoLine() {
        return infoLine;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    /** @return the duration in seconds */
    public double getDuration() {
        return duration;
    }

    /** @return the sum of the durations of the segments before it, in milliseconds */
    public long getStartTime() {
        // The duration is kept in seconds as a double, but this value is in whole milliseconds:
        // after segments of 6.0 s and 4.5 s, the next one starts at 10500.
        return startTime;
    }

    public boolean hasByteRange() {
        return byteRangeLength >= 0;
    }

    /** @return the length of the EXT-X-BYTERANGE, or -1 without one */
    public long getByteRangeLength() {
        return byteRangeLength;
    }

    /** @return the offset of the EXT-X-BYTERANGE, or -1 without one */
    public long getByteRangeOffset() {
        return byteRangeOffset;
    }
}
