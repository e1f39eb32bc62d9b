package com.obmelia.drmagent.v2.internal.exoplayer;

import com.obmelia.drmagent.v2.subtitles.Subtitle;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * canParse decides from the subtitle text whether this format applies. parseSubtitles reads the
 * whole stream and may throw IOException.
 */
public interface SubtitleParser {
    /**
     * Returns whether this subtitle parser can parse the content of the subtitle string.
     * @param content the content of the subtitle file
     * @return true if the content can be parsed, false otherwise
     */
    boolean canParse(String content);

    /**
     * Parse the contents of the stream and return a List of subtitles
     * @param data the complete subtitle data
     * @param offsetUs the initial offset in microseconds
     * @return the parsed List
     */
    List<Subtitle> parseSubtitles(final InputStream data, final long offsetUs) throws IOException;
}
