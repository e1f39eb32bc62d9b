/*
 * Fetches an HLS playlist and parses it. parse(callback) fetches the text under cacheKey(url),
 * storing it only when caching is set, lets the agent's listeners rewrite it, and then walks it
 * line by line. Tags update pending state such as the EXTINF, byte range or STREAM-INF attributes;
 * the URI line that follows turns that state into a variant or a segment, resolved against the
 * last redirect and handed to the callback. Each parse resets the lists and the end-of-list and
 * type fields, so reload replaces rather than adds. Variants and renditions are new, unfetched
 * MediaPlaylist objects that carry their tag's attributes.
 */
package com.obmelia.drmagent.v2.internal.hls;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.HttpDataRetriever;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HLS playlist: a master playlist (variants and EXT-X-MEDIA renditions) or a media playlist
 * (segments). It is fetched through HttpDataRetriever and parsed line by line, each part handed to
 * a PlaylistParserCallback in the order it appears.
 */
public class MediaPlaylist {

    /**
     * Group 1 is the name; group 2 is either a quoted string, with any commas inside kept, or
     * everything up to the next comma. For example, CODECS="avc1,mp4a",BANDWIDTH=800000 yields
     * CODECS with its quotes and BANDWIDTH=800000.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /**
     * A NAME=value pair of a tag's attribute list.
     */
    public static final class Attribute {

        public final String name;

        /** As written, with any quotes. */
        public final String rawValue;

        /** Without quotes. */
        public final String value;

        Attribute(String name, String rawValue) {
            this.name = name;
            this.rawValue = rawValue;
            // Quotes are stripped only when both ends have one and the value is longer than one
            // character, so a lone " stays as is and "" becomes an empty string.
            this.value = rawValue.startsWith("\"") && rawValue.endsWith("\"") && rawValue.length() > 1
                    ? rawValue.substring(1, rawValue.length() - 1) : rawValue;
        }
    }

    /** True for a media playlist (segments), false for a master playlist (variants). */
    public boolean variant;

    /** Whether a fetch stores the playlist in the cache, where later fetches find it (a download's playlists). */
    public boolean caching;

    private final URL url;
    /**
     * Set from the last entry of the redirect chain and kept through later parses that are not
     * redirected, so relative URIs go on resolving against it.
     */
    private URL redirectedUrl;
    private String name;
    private MediaPlaylist parent;
    private String resolution;
    private DRMContent.VideoQualityLevel videoQualityLevel;
    /**
     * bandwidth and bitrate both start from BANDWIDTH when a variant is parsed; setBitrate changes
     * only bitrate.
     */
    private int bandwidth;
    private int bitrate;
    private boolean endList;
    /**
     * Each parse resets it to 0 before reading; it becomes PlaylistKind.VOD or PlaylistKind.EVENT
     * only when an EXT-X-PLAYLIST-TYPE tag is seen.
     */
    private int playlistType;
    /**
     * Filled only for playlists made from a STREAM-INF or MEDIA tag; a playlist built from a URL
     * alone, such as a root, keeps it empty.
     */
    private final Map<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();
    private final List<MediaPlaylist> variants = new ArrayList<MediaPlaylist>();
    private final List<DRMContent.AudioTrack> audioTracks = new ArrayList<DRMContent.AudioTrack>();
    private final List<DRMContent.SubtitleTrack> subtitleTracks = new ArrayList<DRMContent.SubtitleTrack>();

    /**
     * @param parse whether to fetch and parse the playlist now
     */
    public MediaPlaylist(URL url, boolean parse) throws Exception {
        this.url = url;
        if (parse) {
            // With parse true the constructor fetches, so it throws whatever parse throws; with
            // false the object stays empty until parse, load or reload is called.
            parse();
        }
    }

    /**
     * The parser uses this for variants and renditions: no fetch happens, caching stays false, and
     * the URL may be null for a rendition without a URI.
     */
    public MediaPlaylist(URL url, String name) {
        this.url = url;
        this.name = name;
    }

    public URL getUrl() {
        return url;
    }

    /** @return where the last fetch was redirected to, or null */
    public URL getRedirectedUrl() {
        return redirectedUrl;
    }

    public String getName() {
        return name;
    }

    /** @return the BANDWIDTH of a variant */
    public int getBandwidth() {
        return bandwidth;
    }

    /** @return the bitrate of a variant, its BANDWIDTH */
    public int getBitrate() {
        return bitrate;
    }

    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }

    /** @param parent the master playlist that names this one */
    public void setParent(MediaPlaylist parent) {
        this.parent = parent;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    /** @param level the quality level offered for this variant */
    public void setVideoQualityLevel(DRMContent.VideoQualityLevel level) {
        this.videoQualityLevel = level;
    }

    /** @return the attributes of the tag that named this playlist, in their order */
    public Map<String, Attribute> getAttributes() {
        return attributes;
    }

    public List<MediaPlaylist> getVariants() {
        return variants;
    }

    public List<DRMContent.AudioTrack> getAudioTracks() {
        return audioTracks;
    }

    public List<DRMContent.SubtitleTrack> getSubtitleTracks() {
        return subtitleTracks;
    }

    /** @return whether this media playlist may still grow: no EXT-X-ENDLIST, and not VOD */
    public boolean isLive() {
        // Only a media playlist can be live. One with EXT-X-PLAYLIST-TYPE:EVENT and no
        // EXT-X-ENDLIST is live; one with VOD is not, even without ENDLIST.
        return variant && !endList && playlistType != PlaylistKind.VOD;
    }

    public void parse() throws Exception {
        // An anonymous subclass with no overrides, so every callback step is handled by
        // PlaylistParserCallback's own methods.
        parse(new PlaylistParserCallback() {
        });
    }

    /** @return the key a playlist is cached under when it is fetched with caching */
    public static String cacheKey(URL url) {
        // HlsDownloadSource finds and deletes kept playlists by this key, so it must stay the key
        // that parse fetches with.
        return CacheManager.buildCacheKey(url.toString(), "PLAYLIST", null);
    }

    /** Fetches the playlist again and parses it into this object. */
    public void reload() throws Exception {
        // Refills the lists from a new fetch. The redirected URL is replaced only when the new
        // fetch was redirected.
        parse();
    }

    /** Fetches the playlist and parses it with the context's writer. */
    public void load(ProxyPlaylistContext context) throws Exception {
        parse(context.getWriter());
    }

    /**
     * Fetches the playlist, hands its text to the agent's listeners and parses what they give
     * back into this object, driving the callback.
     */
    public void parse(PlaylistParserCallback callback) throws Exception {
        // not CacheManager.cacheKey(url): that key holds the content info of a downloaded content
        HttpDataRetriever.RetrievalResult result = HttpDataRetriever.fetch(new HttpDataRetriever.RetrievalRequest(
                cacheKey(url), HttpDataRetriever.HttpMethod.GET, url, 0, caching), null);
        if (!result.redirectUrls.isEmpty()) {
            // The last redirect is where the text actually came from, so it becomes the base for
            // relative URIs.
            redirectedUrl = result.redirectUrls.get(result.redirectUrls.size() - 1);
        }
        // The body is always decoded as UTF-8. The length passed on below is the raw body size,
        // which can differ from the text once listeners rewrite it.
        String text = new String(result.data, "UTF-8");
        DRMAgentImpl agent = AgentUtils.agent;
        if (agent != null) {
            // A listener may rewrite the playlist, and only the returned text is parsed; with no
            // agent set, the fetched text is used as is.
            text = agent.mediaDescriptorReceived(text, url.toURI());
        }
        try {
            parse(text, result.data.length, callback);
        } catch (NumberFormatException e) {
            throw new DRMAgentException("Malformed playlist " + url + ": " + e.getMessage(),
                    DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e);
        }
    }

    private void parse(String text, int length, PlaylistParserCallback callback) {
        // Splits on LF or CRLF. split drops trailing empty strings, and the loop skips blank lines
        // in between.
        String[] lines = text.split("\r?\n");
        // The first line must be #EXTM3U after trimming; an empty text splits to one empty line
        // and fails here.
        if (lines.length == 0 || !lines[0].trim().equals("#EXTM3U")) {
            throw new DRMAgentException("Not an HLS playlist: " + url, DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR);
        }
        URL base = redirectedUrl != null ? redirectedUrl : url;
        // Reset before the callback's beginParse, so a reload replaces these lists instead of
        // adding to them.
        variants.clear();
        audioTracks.clear();
        subtitleTracks.clear();
        endList = false;
        playlistType = 0;
        boolean master = false;
        // mediaSequence plus segmentCount numbers each segment: after EXT-X-MEDIA-SEQUENCE:100 the
        // third segment gets 102.
        int mediaSequence = 0;
        int segmentCount = 0;
        long startTime = 0;
        String infoLine = null;
        double duration = 0;
        // -1 means no byte range. nextRangeOffset holds the end of the last range, for a BYTERANGE
        // written without @offset.
        long rangeLength = -1;
        long rangeOffset = -1;
        long nextRangeOffset = 0;
        // Holds the attributes of the last STREAM-INF until the URI line that follows it.
        Map<String, Attribute> streamInf = null;

        callback.beginParse(url, length);
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#EXTINF:")) {
                infoLine = line;
                int comma = line.indexOf(',');
                // The duration runs from after "#EXTINF:" to the first comma, or to the line end:
                // "#EXTINF:9.5,title" gives 9.5.
                duration = Double.parseDouble(line.substring(8, comma < 0 ? line.length() : comma).trim());
            } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
                String[] range = line.substring(17).trim().split("@");
                rangeLength = Long.parseLong(range[0]);
                // Without @, the range starts where the previous ranged segment ended: "1000@0"
                // then "500" gives offsets 0 and 1000.
                rangeOffset = range.length > 1 ? Long.parseLong(range[1]) : nextRangeOffset;
            } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
                // Each substring index is the length of its tag prefix, for example 22 for
                // "#EXT-X-TARGETDURATION:"; changing a prefix means changing its index too.
                callback.writeTargetDuration(Integer.parseInt(line.substring(22).trim()));
            } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
                mediaSequence = Integer.parseInt(line.substring(22).trim());
                callback.writeMediaSequence(mediaSequence);
            } else if (line.startsWith("#EXT-X-VERSION:")) {
                callback.writeVersion(Integer.parseInt(line.substring(15).trim()));
            } else if (line.equals("#EXT-X-DISCONTINUITY")) {
                callback.writeDiscontinuity();
            } else if (line.equals("#EXT-X-ENDLIST")) {
                endList = true;
                callback.writeEndOfList(true, line);
            } else if (line.startsWith("#EXT-X-PLAYLIST-TYPE:")) {
                // Any value other than VOD, including an unknown one, counts as EVENT.
                playlistType = "VOD".equals(line.substring(21).trim()) ? PlaylistKind.VOD : PlaylistKind.EVENT;
                callback.writePlaylistType(playlistType, line);
            } else if (line.startsWith("#EXT-X-KEY:")) {
                Map<String, Attribute> attrs = parseAttributes(line.substring(11));
                Attribute uri = attrs.get("URI");
                Attribute iv = attrs.get("IV");
                // The key URI is made absolute against the base; if that fails, the URI is kept as
                // written, and a tag without METHOD gives a null method.
                URL keyUrl = uri == null ? null : resolve(base, uri.value);
                EncryptionKey key = new EncryptionKey(attrs.containsKey("METHOD") ? attrs.get("METHOD").value : null,
                        keyUrl != null ? keyUrl.toString() : uri != null ? uri.value : null, iv == null ? null : iv.value);
                callback.writeEncryptionKey(key);
            } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                // Only the next URI line uses these attributes; a second STREAM-INF before it
                // replaces the first.
                streamInf = parseAttributes(line.substring(18));
                master = true;
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                Map<String, Attribute> attrs = parseAttributes(line.substring(13));
                Attribute uri = attrs.get("URI");
                Attribute renditionName = attrs.get("NAME");
                // A rendition without a URI gets a null URL but is still offered to the callback
                // and can still become a track.
                MediaPlaylist rendition = new MediaPlaylist(uri == null ? null : resolve(base, uri.value),
                        renditionName == null ? null : renditionName.value);
                rendition.attributes.putAll(attrs);
                rendition.variant = true;
                // The callback may replace the rendition or return null to drop it. A dropped
                // rendition adds no track, and a kept one's track name comes from the returned
                // object, not straight from NAME.
                rendition = callback.writeMediaTag(rendition);
                if (rendition != null) {
                    Attribute type = attrs.get("TYPE");
                    Attribute language = attrs.get("LANGUAGE");
                    String lang = language == null ? null : language.value;
                    if (type != null && "AUDIO".equals(type.value)) {
                        audioTracks.add(new DRMContent.AudioTrack(rendition.name, lang));
                    } else if (type != null && "SUBTITLES".equals(type.value)) {
                        subtitleTracks.add(new DRMContent.SubtitleTrack(rendition.name, lang));
                    }
                }
            } else if (line.startsWith("#")) {
                // Unknown tags and comments are skipped. This includes one between an EXTINF and
                // its URI, which leaves the pending EXTINF in place.
                continue;
            } else if (streamInf != null) {
                Attribute variantName = streamInf.get("NAME");
                // A URI line after STREAM-INF is a variant even if an EXTINF is pending. It is
                // named by its NAME attribute, or otherwise by the URI as written.
                MediaPlaylist v = new MediaPlaylist(resolve(base, line), variantName == null ? line : variantName.value);
                v.attributes.putAll(streamInf);
                Attribute bw = streamInf.get("BANDWIDTH");
                // A missing BANDWIDTH gives 0; a non-numeric one throws NumberFormatException.
                v.bandwidth = bw == null ? 0 : Integer.parseInt(bw.value);
                v.bitrate = v.bandwidth;
                v.variant = true;
                // filterVariant may replace the variant or drop it by returning null.
                v = callback.filterVariant(v);
                if (v != null) {
                    variants.add(v);
                }
                // Cleared so that the next URI line is not taken as another variant.
                streamInf = null;
            } else if (infoLine != null) {
                MediaSegment segment = new MediaSegment(resolve(base, line), line, infoLine,
                        mediaSequence + segmentCount++, duration, startTime, rangeLength, rangeOffset);
                callback.writeMediaSegment(segment);
                // Start times add up the rounded milliseconds of each segment: 9.5 s segments
                // start at 0, 9500 and 19000.
                startTime += Math.round(duration * 1000);
                // Only ranged segments move the implicit offset; a segment without a range between
                // two ranged ones leaves it at the last range's end.
                if (rangeLength >= 0) {
                    nextRangeOffset = rangeOffset + rangeLength;
                }
                infoLine = null;
                // Reset after each segment so that no range carries over to the next URI.
                rangeLength = -1;
                rangeOffset = -1;
            }
        }
        // A playlist is media unless a STREAM-INF appeared anywhere; EXT-X-MEDIA renditions alone
        // do not make it a master.
        variant = !master;
        callback.finishParse(this);
    }

    private static Map<String, Attribute> parseAttributes(String list) {
        Map<String, Attribute> attrs = new LinkedHashMap<String, Attribute>();
        Matcher m = ATTRIBUTE.matcher(list);
        while (m.find()) {
            // A repeated name keeps its last value, while the map keeps the position where the
            // name first appeared.
            attrs.put(m.group(1), new Attribute(m.group(1), m.group(2)));
        }
        return attrs;
    }

    private static URL resolve(URL base, String uri) {
        try {
            return new URL(base, uri);
        } catch (MalformedURLException e) {
            // A URI that cannot form a URL resolves to null, so the segment, variant or key built
            // from it carries a null URL.
            return null;
        }
    }

    @Override
    public String toString() {
        // The parent, resolution and quality level appear only once their setters have set them.
        return "MediaPlaylist{" + url + (variant ? ", media" : ", master")
                + (parent != null ? ", of " + parent.url : "") + (resolution != null ? ", " + resolution : "")
                + (videoQualityLevel != null ? ", " + videoQualityLevel : "") + "}";
    }
}
