/*
 * Turns an HLS download request into the cached description of what to download. createContent
 * reads the root through readMaster, which collects the EXT-X-MEDIA renditions, fetches every
 * variant so it is kept, and picks the video variant. For that variant and for each requested
 * audio and subtitle rendition, addParts parses the media playlist and adds one HTTP part per
 * segment. Every fetch goes through kept, so each playlist is stored under MediaPlaylist.cacheKey;
 * deletePlaylists walks the same master, renditions and variants to remove them.
 */
package com.obmelia.drmagent.v2.internal.cache2.hls;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache.CachedContentInfo;
import com.obmelia.drmagent.v2.internal.cache.target.HttpTarget;
import com.obmelia.drmagent.v2.internal.cache2.DownloadAndPlayHelper;
import com.obmelia.drmagent.v2.internal.cache2.DownloadOptions;
import com.obmelia.drmagent.v2.internal.cache2.DownloadSource;
import com.obmelia.drmagent.v2.internal.cache2.HttpFragmentDownloader;
import com.obmelia.drmagent.v2.internal.hls.MediaPlaylist;
import com.obmelia.drmagent.v2.internal.hls.MediaSegment;
import com.obmelia.drmagent.v2.internal.hls.PlaylistParserCallback;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * The download of an HLS content: the chosen variant is the video track, each chosen rendition an
 * audio or subtitle track, with one part per segment. The content info is kept under the cache
 * key of the root playlist URL, and each segment under makeCacheKey(root URL, segment URL), where
 * the proxy of a download-and-play content looks for it. The playlists are kept under
 * MediaPlaylist.cacheKey, where opening the content again finds them without the origin.
 */
public class HlsDownloadSource extends DownloadSource {

    /**
     * The cast assumes the options arrive as an HlsDownloadTask; any other DownloadOptions type
     * fails with ClassCastException. The key depends only on the root playlist URL, so every track
     * of the content shares it.
     */
    @Override
    protected String resolveKey(DownloadOptions options) {
        return CacheManager.cacheKey(((HlsDownloadTask) options).playlist.getUrl().toString());
    }

    /**
     * Reads the playlists of the chosen variant and renditions, and stores the content info.
     */
    @Override
    public CachedContentInfo createContent(DownloadOptions options) throws IOException {
        HlsDownloadTask task = (HlsDownloadTask) options;
        URL root = task.playlist.getUrl();
        try {
            List<MediaPlaylist> renditions = new ArrayList<MediaPlaylist>();
            // readMaster's callback fills renditions while the master is parsed, so the list holds
            // every EXT-X-MEDIA tag of the root in document order.
            MediaPlaylist master = readMaster(root, renditions);
            // the agent reads a content's first variant when it opens it: every variant is kept
            for (MediaPlaylist v : master.getVariants()) {
                // Each parse here runs only for its side effect: kept sets caching, so the
                // variant's playlist lands in the cache, and the parsed object is then dropped.
                kept(v.getUrl()).parse();
            }
            // When the root parsed as a media playlist (variant true), it is the video track
            // itself and no level is looked up; otherwise findVariant matches the level's bitrate
            // and throws if nothing matches.
            MediaPlaylist variant = master.variant ? master : findVariant(master, task.videoQualityLevel);
            int width = 0;
            int height = 0;
            MediaPlaylist.Attribute resolution = variant.getAttributes().get("RESOLUTION");
            // A RESOLUTION such as "1280x720" gives width 1280 and height 720. A value without an
            // x leaves both at 0, and so does a root media playlist, whose attribute map is empty.
            // A non-numeric half throws NumberFormatException, which passes out unchanged.
            if (resolution != null && resolution.value.contains("x")) {
                width = Integer.parseInt(resolution.value.split("x")[0]);
                height = Integer.parseInt(resolution.value.split("x")[1]);
            }
            CachedContentInfo info = CacheManager.createContentInfo(resolveKey(task), root);
            CachedContentInfo.VideoTrackInfo video = new CachedContentInfo.VideoTrackInfo(variant.getBitrate(),
                    width, height, master.variant ? null : variant.getName());
            CachedContentInfo.VideoInfo videoInfo = new CachedContentInfo.VideoInfo();
            videoInfo.mBitRate = variant.getBitrate();
            // Only the video track's total becomes the content's duration; the totals addParts
            // returns for audio and subtitles are dropped. Every video part shares the one
            // VideoPart built here.
            info.duration = addParts(video, root, variant.getUrl(), new CachedContentInfo.VideoPart(videoInfo));
            info.setVideoTrack(video);
            if (task.audioTracks != null) {
                for (DRMContent.AudioTrack track : task.audioTracks) {
                    // SINGLE_AUDIO_TRACK adds no audio track or parts. Every other track must
                    // match an AUDIO rendition by name, or findRendition throws.
                    if (track != DRMContent.SINGLE_AUDIO_TRACK) {
                        CachedContentInfo.AudioTrackInfo audio = new CachedContentInfo.AudioTrackInfo(track.getName(), track.getLanguage());
                        addParts(audio, root, findRendition(renditions, "AUDIO", track.getName()), null);
                        // Tracks are keyed by name, so of two requested tracks with the same name
                        // only the last stays in the map, although both had their playlists
                        // fetched.
                        info.getAudioTracks().put(track.getName(), audio);
                    }
                }
            }
            if (task.subtitleTracks != null) {
                for (DRMContent.SubtitleTrack track : task.subtitleTracks) {
                    CachedContentInfo.SubtitleTrackInfo subtitles = new CachedContentInfo.SubtitleTrackInfo(track.getName(), track.getLanguage());
                    addParts(subtitles, root, findRendition(renditions, "SUBTITLES", track.getName()), null);
                    info.getSubtitleTracks().put(track.getName(), subtitles);
                }
            }
            // The content info is stored only after every playlist read has succeeded. An earlier
            // failure stores no info, but the playlists already fetched stay cached.
            CacheManager.storeItem(info);
            return info;
        } catch (IOException e) {
            // IOException and RuntimeException pass through unchanged; DRMAgentException is among
            // the latter, since findVariant throws it without declaring it. Only other checked
            // exceptions from the playlist code are wrapped, and the cause is kept.
            throw e;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Could not read the playlists of " + root + ": " + e.getMessage(), e);
        }
    }

    /**
     * Deletes the playlists that a download of the content kept: its master, variants and
     * renditions. Nothing is done for a content whose master is not kept.
     */
    public static void deletePlaylists(URL root) throws Exception {
        // The check comes before readMaster, so a master that is not cached is never fetched here.
        if (!CacheManager.isCached(MediaPlaylist.cacheKey(root))) {
            return;
        }
        List<MediaPlaylist> playlists = new ArrayList<MediaPlaylist>();
        // The list holds the renditions first, then the variants, then the master. Renditions
        // without a URI have a null URL and are skipped in the loop.
        MediaPlaylist master = readMaster(root, playlists);
        playlists.addAll(master.getVariants());
        playlists.add(master);
        for (MediaPlaylist playlist : playlists) {
            if (playlist.getUrl() != null) {
                CacheManager.deleteItem(MediaPlaylist.cacheKey(playlist.getUrl()));
            }
        }
    }

    /** @return a playlist whose fetch keeps it in the cache */
    private static MediaPlaylist kept(URL url) throws Exception {
        MediaPlaylist playlist = new MediaPlaylist(url, false);
        // parse reads caching when it builds its retrieval request, so the flag must be set before
        // the first parse of the object.
        playlist.caching = true;
        return playlist;
    }

    /** Reads the root playlist, keeping it, and adds its renditions to the list. */
    private static MediaPlaylist readMaster(URL root, final List<MediaPlaylist> renditions) throws Exception {
        MediaPlaylist master = kept(root);
        // writeMediaTag returns the rendition unchanged, so the master's own audio and subtitle
        // track lists still fill while the renditions are collected.
        master.parse(new PlaylistParserCallback() {
            @Override
            public MediaPlaylist writeMediaTag(MediaPlaylist rendition) {
                renditions.add(rendition);
                return rendition;
            }
        });
        return master;
    }

    @Override
    public DownloadAndPlayHelper.FragmentCacher createCacher(DownloadOptions options) {
        // Segments are plain HTTP targets, so a new HttpFragmentDownloader serves them; each call
        // makes a fresh one.
        return new HttpFragmentDownloader();
    }

    /**
     * @return the variant of the level's bitrate; the first one when no level is asked for
     */
    private static MediaPlaylist findVariant(MediaPlaylist master, DRMContent.VideoQualityLevel level) {
        for (MediaPlaylist variant : master.getVariants()) {
            // A null or single level takes the first variant in playlist order. Otherwise the
            // bitrate must equal BANDWIDTH exactly: a level of 800000 matches BANDWIDTH=800000 but
            // not 799999.
            if (level == null || level == DRMContent.SINGLE_VIDEO_QUALITY_LEVEL || variant.getBitrate() == level.getBitrate()) {
                return variant;
            }
        }
        // Also thrown when the master lists no variants at all, even for a null level.
        throw new DRMAgentException("No variant of " + master.getUrl() + " has the quality level " + level,
                DRMError.UNEXPECTED_CONTENT_ERROR);
    }

    private static URL findRendition(List<MediaPlaylist> renditions, String type, String name) {
        for (MediaPlaylist rendition : renditions) {
            MediaPlaylist.Attribute t = rendition.getAttributes().get("TYPE");
            // A rendition matches on both TYPE and NAME and must have a URL; one without a URI is
            // passed over, so a later rendition with the same name can still match. A null name
            // never matches and always ends in the throw.
            if (t != null && type.equals(t.value) && name != null && name.equals(rendition.getName())
                    && rendition.getUrl() != null) {
                return rendition.getUrl();
            }
        }
        throw new DRMAgentException("No " + type + " rendition named " + name, DRMError.UNEXPECTED_CONTENT_ERROR);
    }

    /**
     * Adds a part per segment of the media playlist to the track.
     *
     * @return the duration of the segments, in milliseconds
     */
    private static long addParts(CachedContentInfo.MediaTrack track, URL root, URL playlist,
            CachedContentInfo.PartInfo partInfo) throws Exception {
        final List<MediaSegment> segments = new ArrayList<MediaSegment>();
        // Segments are gathered in playlist order and turned into parts only after the parse, so a
        // failed parse adds no part to the track.
        kept(playlist).parse(new PlaylistParserCallback() {
            @Override
            public void writeMediaSegment(MediaSegment segment) {
                segments.add(segment);
            }
        });
        long duration = 0;
        for (MediaSegment segment : segments) {
            String url = segment.getUrl().toString();
            CachedContentInfo.MediaPart part = new CachedContentInfo.MediaPart();
            // index is the segment's media sequence number, so a playlist starting at
            // EXT-X-MEDIA-SEQUENCE:100 gives parts 100, 101 and so on.
            part.id = segment.getUri();
            part.index = segment.getSequenceNumber();
            // The key uses the absolute segment URL resolved by the parser, not the URI as written
            // in the playlist.
            part.cacheKey = makeCacheKey(root, url);
            part.info = partInfo;
            // The byte range passes through as parsed; the parser sets both offset and length to
            // -1 for a segment without EXT-X-BYTERANGE.
            part.targets.add(new HttpTarget(part.cacheKey, segment.getUri(), url,
                    segment.getByteRangeOffset(), segment.getByteRangeLength()));
            track.getParts().add(part);
            // Each duration is rounded to whole milliseconds before summing, so two segments of
            // 9.9996 s add up to 20000 ms, not 19999.
            duration += Math.round(segment.getDuration() * 1000);
        }
        return duration;
    }
}
