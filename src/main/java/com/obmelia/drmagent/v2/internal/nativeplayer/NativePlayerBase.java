/*
 * Holds the state a player helper shares with the proxy and drives its setup. start runs the
 * subclass's initialize and loadPlaylist, then registers the handler and starts the proxy, but
 * only when the proxy is in use. The proxy later calls rewritePlaylist for each playlist request,
 * which parses the root playlist or a given entry through a context whose writer replaces the
 * URIs, and release stops the proxy. The root playlist reaches rewritePlaylist only through
 * attachPlaylist, so it must have been attached before a null entry is rewritten.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer;

import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.hls.HlsPlaylistWriter;
import com.obmelia.drmagent.v2.internal.hls.MediaPlaylist;
import com.obmelia.drmagent.v2.internal.hls.ProxyPlaylistContext;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;

import java.net.URL;
import java.util.List;
import java.util.UUID;

/**
 * Base of the helpers that let a separate player play a content through the agent's proxy: the
 * player reads rewritten playlists and the segments from the proxy, which asks the helper for
 * them.
 */
public abstract class NativePlayerBase {

    private static final String TAG = "NativePlayerBase";

    /** The content's root playlist (or manifest) at its origin. */
    protected URL remoteUrl;

    protected UUID uuid;

    protected ProxyClass proxyServer;

    /** Whether a separate player reads the content through the proxy. */
    protected boolean proxyEnabled;

    protected DRMContentImpl content;

    protected final List<DRMHeaderInfo> headers;

    private MediaPlaylist rootPlaylist;

    protected NativePlayerBase(URL remoteUrl, List<DRMHeaderInfo> headers, UUID uuid, ProxyClass proxyServer,
            boolean useNativePlayer) throws Exception {
        this.remoteUrl = remoteUrl;
        this.headers = headers;
        this.uuid = uuid;
        this.proxyServer = proxyServer;
        // The proxy counts as in use only when the flag is set and a server is given, so a null
        // server with the flag set leaves it off.
        this.proxyEnabled = useNativePlayer && proxyServer != null;
    }

    protected abstract void initialize() throws Exception;

    protected abstract List<DRMContent.AudioTrack> getAudioTracks() throws Exception;

    protected abstract List<DRMContent.SubtitleTrack> getSubtitleTracks() throws Exception;

    protected abstract List<DRMContent.VideoQualityLevel> getVideoQualityLevels() throws Exception;

    public abstract boolean isLive();

    /**
     * Loads a playlist the proxy serves, through the context's parser.
     *
     * @return the playlist text, or null when the context's parser holds it
     */
    public abstract String resolvePlaylist(SegmentMapping.Entry entry, ProxyPlaylistContext context) throws Exception;

    public abstract boolean supportsVariantSwitch();

    /** Loads the root playlist and attaches it. */
    protected abstract void loadPlaylist() throws Exception;

    /** @return the context that rewrites playlists for the proxy, or null for the default one */
    protected abstract ProxyPlaylistContext createParser();

    /** Adds the helper's request handler to the proxy. */
    protected abstract void registerProxyHandler();

    /**
     * Loads the root playlist and starts the proxy, with the helper's handler.
     */
    public void start() throws Exception {
        initialize();
        loadPlaylist();
        if (proxyEnabled) {
            // The handler is added before the server starts, so no request reaches the proxy
            // without it.
            registerProxyHandler();
            proxyServer.start();
            AgentUtils.debug(TAG, "Proxy of " + remoteUrl + " at " + proxyServer.getLocalUrl());
        }
    }

    public void attachPlaylist(MediaPlaylist playlist) {
        this.rootPlaylist = playlist;
    }

    /** @return whether segments go through the download-and-play cache */
    public boolean shouldDownload() {
        // Stays false until a subclass sets content.
        return content != null && content.isDownloadAndPlay();
    }

    /**
     * @param entry the playlist to rewrite; null for the root playlist
     * @return the playlist as the proxy serves it: every URI replaced by a local name
     */
    public byte[] rewritePlaylist(SegmentMapping.Entry entry) throws Exception {
        // A subclass may supply its own context. Otherwise the default writer is built for this
        // content's uuid, with its video quality levels.
        ProxyPlaylistContext context = createParser();
        if (context == null) {
            HlsPlaylistWriter writer = new HlsPlaylistWriter(uuid);
            writer.setQualityLevels(getVideoQualityLevels());
            context = new ProxyPlaylistContext(writer);
        }
        if (entry == null) {
            rootPlaylist.load(context);
        } else {
            // A subclass that returns text has produced the playlist itself, so that text is sent
            // as UTF-8 and the context's writer output is not used.
            String text = resolvePlaylist(entry, context);
            if (text != null) {
                return text.getBytes("UTF-8");
            }
        }
        return context.getPlaylistBytes();
    }

    /** @return the URL the proxy serves the root playlist at, or null */
    public String getLocalUrl() {
        return proxyServer == null ? null : proxyServer.getLocalUrl();
    }

    /** Stops the proxy. */
    public void release() {
        // Only the proxy is stopped, and the names and segments kept by MediaUrlMapper stay.
        if (proxyServer != null) {
            proxyServer.stop();
        }
    }

    /**
     * @param levels the quality levels to offer; empty offers all
     * @return whether the variant has the bitrate of none of the levels
     */
    public static boolean isQualityLevelExcluded(List<DRMContent.VideoQualityLevel> levels, MediaPlaylist variant) {
        // A null list is treated like an empty one, so no variant is excluded.
        if (levels == null || levels.isEmpty()) {
            return false;
        }
        // A variant stays when any level has exactly its bitrate. With levels at 800000 and
        // 1500000, a 1500000 variant is kept and a 3000000 one is excluded.
        for (DRMContent.VideoQualityLevel level : levels) {
            if (level.getBitrate() == variant.getBitrate()) {
                return false;
            }
        }
        return true;
    }
}
