/*
 * Drives HLS playback through a local proxy: create builds a ProxyClass, wraps it in an
 * HlsPlayerHelper holding the root MediaPlaylist, and starts it. The helper answers the base
 * class's track, quality-level and liveness queries from that playlist, reloads it on loadPlaylist
 * and loads mapped variant playlists on demand. Its inner HlsRequestHandler, registered with the
 * proxy, serves each media segment from the CacheManager or over HTTP, using the Apache client or
 * HttpURLConnection as the downloadAndPlay setting chooses. Before a segment goes out,
 * prepareStream decides from key information or the first bytes whether it is encrypted and
 * adjusts the reply's stream and lengths.
 */
package com.obmelia.drmagent.v2.internal.nativeplayer.hls;

import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.HTTPConnectionHelper;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.DRMHeaderInfo;
import com.obmelia.drmagent.v2.internal.cache.CacheEntry;
import com.obmelia.drmagent.v2.internal.cache.CacheManager;
import com.obmelia.drmagent.v2.internal.cache2.ContentProvider;
import com.obmelia.drmagent.v2.internal.hls.MediaPlaylist;
import com.obmelia.drmagent.v2.internal.hls.ProxyPlaylistContext;
import com.obmelia.drmagent.v2.internal.keyextensions.KeyExtensionManager;
import com.obmelia.drmagent.v2.internal.keyextensions.SecurityHeaders;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerBase;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativeSettings;
import com.obmelia.drmagent.v2.internal.nativeplayer.SegmentMapping;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.AbstractRequestHandler;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.CipherProxyOutputStream;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyClass;
import com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyMessages;
import com.obmelia.drmagent.v2.qos.QOSInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public final class HlsPlayerHelper extends NativePlayerBase {

  public static String TAG = "HLSNativePlayerHelper";

  /**
   * Contains the root playlist.
   */
  private MediaPlaylist playlist;

  /**
   * Whether we do download and play or not.
   */
  private boolean downloadAndPlay = false;

  /**
   * Creates a new instance.
   * 
   * @param remoteUrl remote url to the root playlist
   * @param headers additional headers
   * @param uuid media uuid
   * @param proxyServer reference to the proxy server
   * @param useNativePlayer whether we use a native player or not
   * @param playlist root playlist, may be null
   * @throws Exception if an error occurs
   */
  private HlsPlayerHelper(
      URL remoteUrl,
      List<DRMHeaderInfo> headers,
      UUID uuid,
      ProxyClass proxyServer,
      boolean useNativePlayer,
      MediaPlaylist playlist) throws Exception {
    super(
        remoteUrl,
        headers,
        uuid,
        proxyServer,
        useNativePlayer);
    // The playlist may be null here; loadPlaylist builds it from remoteUrl on first use when the
    // proxy is enabled.
    this.playlist = playlist;
  }

  /**
   * @see com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerBase#initialize()
   */
  @Override
  protected final void initialize() throws Exception {
    AgentUtils.debug(TAG, "Initializing with remote URL: " + remoteUrl);
    AgentUtils.debug(TAG, "UUID: " + uuid);
  }

  /**
   * @see com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerBase#getAudioTracks()
   */
  @Override
  protected final List<DRMContent.AudioTrack> getAudioTracks() throws Exception {
    // An empty audio track list is replaced by the single-track constant, so callers get one entry
    // at least.
    if (playlist.getAudioTracks().isEmpty()) {
      return Arrays.asList(DRMContent.SINGLE_AUDIO_TRACK);
    }
    return playlist.getAudioTracks();
  }

  /**
   * @see com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerBase#getSubtitleTracks()
   */
  @Override
  protected final List<DRMContent.SubtitleTrack> getSubtitleTracks() throws Exception {
    // Returned as the playlist gives it, possibly empty, with no single-track fallback as audio
    // has.
    return playlist.getSubtitleTracks();
  }

  @Override
  protected final List<DRMContent.VideoQualityLevel> getVideoQualityLevels()
      throws Exception {
    List<DRMContent.VideoQualityLevel> levels;
    // This getter tolerates a null playlist and then returns an empty list.
    if (playlist != null) {
      // A true variant flag means the root is itself a media playlist with no variants to
      // enumerate, so one constant level stands for the stream.
      if (playlist.variant) {
        AgentUtils.warn(TAG, "Root playlist is a variant, not expected, will return a single video quality level constant");
        levels = Arrays.asList(DRMContent.SINGLE_VIDEO_QUALITY_LEVEL);
      } else {
        levels = new ArrayList<DRMContent.VideoQualityLevel>();
        DRMContent.VideoQualityLevel level;
        // One level per variant, in the playlist's order: bitrate and name come from the variant,
        // profile and profile level are UNKNOWN, and the two numeric arguments are passed as zero.
        for (MediaPlaylist p : playlist.getVariants()) {
          AgentUtils.debug(TAG, "Adding video quality level for bitrate: " + p.getBitrate());
          level = new DRMContent.VideoQualityLevel(
              DRMContent.VideoProfile.UNKNOWN,
              DRMContent.VideoProfileLevel.UNKNOWN,
              p.getBitrate(),
              0,
              0,
              p.getName());
          // The level is stored back on its variant, tying each reported level to the playlist it
          // came from.
          p.setVideoQualityLevel(level);
          levels.add(level);
        }
        if (AgentUtils.isDebugEnabled()) {
          AgentUtils.debug(TAG, "Found %d video quality levels: %s", levels.size(), levels);
        }
      }
    } else {
      AgentUtils.warn(TAG, "No playlist available, not expected");
      levels = Collections.emptyList();
    }
    return levels;
  }

  /**
   * @see com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerBase#isLive()
   */
  @Override
  public final boolean isLive() {
    try {
      // If the root is a media playlist, its own live flag decides.
      if (playlist.variant) {
        return playlist.isLive();
      } else {
        List<MediaPlaylist> variants = playlist.getVariants();
        if (!variants.isEmpty()) {
          boolean isLive = false;
          AgentUtils.debug(TAG, "Found variant playlist, evaluating whether live or not");
          // Only the first variant is parsed, and its live flag is taken for the whole
          // presentation; an empty variant list falls through to false.
          MediaPlaylist variant = variants.get(0);
          variant.parse();
          isLive = variant.isLive();
          AgentUtils.debug(TAG, "Variant playlist is %s", isLive ? "live" : "not live");
          return isLive;
        } else {
          AgentUtils.warn(TAG, "No variants found in playlist, will default to false (not live)");
        }
      }
    } catch (Exception e) {
      // Any failure, including one from parse() on the variant, becomes a DRMAgentException with
      // MEDIA_DESCRIPTOR_PARSE_ERROR, which isLive can throw without declaring it because it is
      // unchecked.
      AgentUtils.warn(TAG, "Error occurred while parsing variant to verify live'ness: " + e.getMessage(), e);
      throw new DRMAgentException("Error occurred while parsing variant to verify live'ness: " + e.getMessage(), DRMError.MEDIA_DESCRIPTOR_PARSE_ERROR, e);
    }

    return false;
  }

  /**
   * @see com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerBase#loadPlaylist()
   */
  @Override
  protected final void loadPlaylist() throws Exception {
    // Nothing is loaded unless the proxy is enabled and present; the first call builds the root
    // playlist from remoteUrl, later calls reload the same instance, and attachPlaylist runs
    // either way.
    if (proxyEnabled && proxyServer != null) {
      if (playlist == null) {
        playlist = new MediaPlaylist(remoteUrl, true);
      } else {
        playlist.reload();
      }
      attachPlaylist(playlist);
    }
  }

  /**
   * @see com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerBase#createParser()
   */
  @Override
  protected final ProxyPlaylistContext createParser() {
    return null;
  }

  /**
   * Creates a player and starts the proxy server.
   * 
   * @param content the content being played
   * @param headers additional headers to inject
   * @param remoteUrl remote url to the HLS playlist
   * @param uuid UUID of the content
   * @param maxSegmentsCacheSize passed on to the proxy server
   * @param keyLifetime passed on to the proxy server
   * @param useNativePlayer whether we use native player or not
   * @param playlist root playlist, may be null
   * @return a new HLSNativePlayerHelper instance
   * @throws Exception if an error occurs
   */
  public static HlsPlayerHelper create(
      DRMContentImpl content,
      List<DRMHeaderInfo> headers,
      URL remoteUrl,
      UUID uuid,
      int maxSegmentsCacheSize,
      int keyLifetime,
      boolean useNativePlayer,
      MediaPlaylist playlist) throws Exception {
    String remoteUrlStripped = content.getStrippedUrl();

    // The proxy gets both the stripped URL and the full remote URL, plus the cache size, key
    // lifetime and the content's download-and-play flag.
    ProxyClass proxyServer = new ProxyClass(
        remoteUrlStripped,
        remoteUrl,
        uuid,
        maxSegmentsCacheSize,
        keyLifetime,
        content.isDownloadAndPlay());

    AgentUtils.agent.getDeviceProperties();

    // The setting must be present: a null Boolean throws NullPointerException when unboxed into
    // the primitive field below.
    final Boolean downloadAndPlay = (Boolean)NativeSettings.get(NativeSettings.Key.DOWNLOAD_AND_PLAY);

    final HlsPlayerHelper nativePlayer = new HlsPlayerHelper(
        remoteUrl,
        headers,
        uuid,
        proxyServer,
        useNativePlayer,
        playlist);
    // Both fields are set before start(); registerProxyHandler reads downloadAndPlay to pick the
    // HTTP client for the request handler.
    nativePlayer.downloadAndPlay = downloadAndPlay;
    nativePlayer.content = content;

    nativePlayer.start();

    return nativePlayer;
  }

  /**
   * @see com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerBase#resolvePlaylist(com.obmelia.drmagent.v2.internal.nativeplayer.SegmentMapping.Entry,
   *      com.obmelia.drmagent.v2.internal.hls.ProxyPlaylistContext)
   */
  @Override
  public final String resolvePlaylist(
      final SegmentMapping.Entry mappedSegment,
      final ProxyPlaylistContext context) throws Exception {
    // The mapped URL becomes a new playlist; the second constructor argument is true only when the
    // mapping entry is not a variant.
    MediaPlaylist mediaPlaylist = new MediaPlaylist(
        new URL(mappedSegment.url),
        !mappedSegment.isVariant);
    // The parent is a fresh playlist on the root remoteUrl, not the helper's playlist field;
    // resolution and bitrate come from the mapping entry.
    mediaPlaylist.setParent(new MediaPlaylist(remoteUrl, ""));
    mediaPlaylist.setResolution(mappedSegment.resolution);
    mediaPlaylist.setBitrate(mappedSegment.bitrate);
    mediaPlaylist.variant = true;
    // load receives the proxy context; the method always returns null, so its effect is the
    // loading and the URL update below.
    mediaPlaylist.load(context);
    if (mediaPlaylist.getRedirectedUrl() != null) {
      // Playlist was redirected...
      String redirectedTo = mediaPlaylist.getRedirectedUrl().toString();
      AgentUtils.debug(TAG, "Playlist was redirected, will update the mapped entry to: " + redirectedTo);
      // The mapping entry itself is changed, so whatever reads mappedSegment.url afterwards sees
      // the redirected location.
      mappedSegment.url = redirectedTo;
    }
    return null;
  }

  /**
   * @see com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerBase#supportsVariantSwitch()
   */
  @Override
  public final boolean supportsVariantSwitch() {
    return true;
  }

  @Override
  public final String toString() {
    return "HLSNativePlayerHelper{} " + super.toString();
  }

  @Override
  protected final void registerProxyHandler() {
    // With downloadAndPlay true the handler fetches segments through its Apache HttpClient,
    // otherwise through HttpURLConnection.
    HlsRequestHandler requestHandler = new HlsRequestHandler(this);
    requestHandler.useApacheClient = this.downloadAndPlay;
    proxyServer.addRequestHandler(requestHandler);
  }

  /**
   * Proxy handler for media segments; as an inner class it reads the enclosing helper's remoteUrl,
   * content and shouldDownload().
   */
  final class HlsRequestHandler extends AbstractRequestHandler {

    private String tag = "HLSProxyRequestHandler";

    public HlsRequestHandler(NativePlayerBase player) {
      super(player);
    }

    boolean useApacheClient = false;

    /**
     * One client per handler, created when the handler is built and reused for every Apache-path
     * request.
     */
    public HttpClient httpClient = AgentUtils.createHttpClient();

    /**
     * @see com.obmelia.drmagent.v2.internal.nativeplayer.proxy.AbstractRequestHandler#handleMediaSegment(com.obmelia.drmagent.v2.internal.nativeplayer.SegmentMapping.Entry,
     *      com.obmelia.drmagent.v2.internal.nativeplayer.proxy.ProxyMessages.Reply)
     */
    @Override
    protected final void handleMediaSegment(
        SegmentMapping.Entry mappedSegment,
        ProxyMessages.Reply proxyReply) {
      try {
        // When shouldDownload() is false the cache is bypassed entirely and the segment is fetched
        // straight through downloadSegment.
        if (HlsPlayerHelper.this.shouldDownload()) {
          // The key is derived from both the root remoteUrl and the segment URL, and is used for
          // the cache lookup and the download marks alike.
          String cacheKey = ContentProvider.makeCacheKey(HlsPlayerHelper.this.remoteUrl, mappedSegment.url);

          if (CacheManager.isCached(cacheKey)) {
            AgentUtils.debug(tag, "Content is cached, will return cached response");
            CacheEntry entry = CacheManager.loadMediaContent(cacheKey);
            // A cache hit sets both lengths to the entry length and marks the reply as local, then
            // goes through prepareStream like a network response.
            proxyReply.responseLength = entry.getLength();
            proxyReply.fromCache = true;
            proxyReply.remote = false;
            proxyReply.contentLength = entry.getLength();
            prepareStream(mappedSegment.id, proxyReply, entry.openStream());
          } else {
            // A false result sends this request into the polling branch instead of downloading the
            // segment itself.
            boolean downloadStarted = CacheManager.markDownloadStarted(cacheKey);
            if (!downloadStarted) {
              // Wait about 10 seconds for it...
              boolean isCacheAvailable = false;
              // tries starts at 100 and the loop exits once it drops below zero, so up to 101
              // sleeps of 100 ms; a hit on the third check leaves tries at 98 and the log reports
              // (100 - 98) * 100 = 200 ms.
              int tries = 10000 / 100;
              try {
                while (true) {
                  Thread.sleep(100);
                  isCacheAvailable = CacheManager.isCached(cacheKey);
                  if (isCacheAvailable) {
                    break;
                  }
                  tries--;
                  if (tries < 0) {
                    break;
                  }
                }
              } catch (InterruptedException e) {
                AgentUtils.warn(tag, "Interrupted while waiting for cached entry" + e.getMessage(), e);
                // The rethrown interrupt is caught by the generic handler below and wrapped as an
                // IO_HTTP_ERROR DRMAgentException.
                throw e;
              }
              AgentUtils.debug(tag, "Content is no" + (isCacheAvailable ? "w" : "t") + " cached after waiting for %d ms. ", (10000 / 100 - tries) * 100);

              if (CacheManager.isCached(cacheKey)) {
                AgentUtils.debug(tag, "Content is cached, will return cached response");
                CacheEntry entry = CacheManager.loadMediaContent(cacheKey);
                proxyReply.responseLength = entry.getLength();
                proxyReply.fromCache = true;
                proxyReply.remote = false;
                proxyReply.contentLength = entry.getLength();
                prepareStream(mappedSegment.id, proxyReply, entry.openStream());
              } else {
                // If the entry still is not cached, the reply is left without a stream and no
                // exception is raised.
                AgentUtils.warn(tag, "Not available even after wait, wtf?");
              }
            } else {
              try {
                AgentUtils.debug(tag, "Content is not cached, will initiate download");
                // markDownloadFinished runs in finally, so the download mark is cleared even when
                // downloadSegment throws.
                downloadSegment(mappedSegment, proxyReply);
              } finally {
                CacheManager.markDownloadFinished(cacheKey);
              }
            }
          }
        } else {
          downloadSegment(mappedSegment, proxyReply);
        }
      } catch (DRMAgentException e) {
        // DRMAgentException passes through unchanged so its error code survives; only IOException
        // also notifies the native side, with a null URL.
        throw e;
      } catch (IOException e) {
        AgentUtils.warn(tag, "IO error while handling download and play request: " + e.getMessage(), e);
        DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR, null);
        throw new DRMAgentException("IO error while handling download and play request: " + e.getMessage(), DRMError.IO_HTTP_ERROR, e);
      } catch (Exception e) {
        AgentUtils.warn(tag, "Error while handling download and play request: " + e.getMessage(), e);
        throw new DRMAgentException("Error while handling download and play request: " + e.getMessage(), DRMError.IO_HTTP_ERROR, e);
      }
    }

    /**
     * Opens a stream to a remote connection and hands it to the proxy reply.
     * 
     * @param mappedSegment media segment
     * @param proxyReply reply to fill in
     * @throws DRMAgentException when an error occurs
     */
    private void downloadSegment(
        SegmentMapping.Entry mappedSegment,
        ProxyMessages.Reply proxyReply) {

      // If we're in offline mode, we can not download data online...
      if (AgentUtils.offlineMode) {
        // The offline check comes before any audit or connection setup, and its exception is
        // rethrown unchanged by the catch below.
        AgentUtils.warn(tag, "In offline mode, will not download required data");
        throw new DRMAgentException("In offline mode, can not download data", DRMError.IO_HTTP_OFFLINE_MODE_ERROR);
      }

      try {
        // Prepare the audit for any case
        final CipherProxyOutputStream.Audit audit = new CipherProxyOutputStream.Audit();
        // The audit records the fragment's bitrate and index up front; timing, type, length and
        // URL are added only after a 200 or 206 response.
        QOSInfo.MediaFragment mf = new QOSInfo.MediaFragment();
        mf.mForCache = false;
        mf.mBitrate = mappedSegment.bitrate;
        mf.mIndex = mappedSegment.index;
        audit.mediaFragment = mf;

        URL remoteUrl = new URL(mappedSegment.url);
        // An installed rewriter may replace the segment URL; the rewritten URL is used by both
        // clients and recorded in the audit.
        if (AgentUtils.urlRewriter != null) {
          remoteUrl = AgentUtils.urlRewriter.rewriteURL(HTTPConnectionHelper.RequestType.MEDIA_SEGMENT, remoteUrl);
        }

        AgentUtils.debug(tag, "Opening remote connection to " + remoteUrl);

        int remoteResponseCode = -1;
        long requestTimestamp = 0;
        long responseTimestamp = 0;

        if (useApacheClient) {
          final String track = mappedSegment.id;
          HttpGet get = new HttpGet(remoteUrl.toURI());
          // An optional HTTPConnectionHelper from the agent configuration can adjust the client
          // and request before execution and inspect the response after it.
          HTTPConnectionHelper helper = DRMAgent.DRMAgentFactory.getInstance().getDRMAgentConfiguration().getHttpConnectionHelper();
          if (helper != null) {
            helper.setupClient(httpClient, remoteUrl);
            helper.setupRequest(get, remoteUrl);
          }
          if (proxyReply.hasRange()) {
            // The Range header is inclusive at both ends: rangeStart 1000 with rangeLength 500
            // gives bytes=1000-1499.
            String byteRange = proxyReply.rangeStart + "-" + (proxyReply.rangeStart + (proxyReply.rangeLength - 1));
            get.addHeader(new BasicHeader("Range", "bytes=" + byteRange));
            audit.rangeLength = proxyReply.rangeLength;
            audit.rangeStart = proxyReply.rangeStart;
          }
          requestTimestamp = System.currentTimeMillis();
          HttpResponse httpResponse = httpClient.execute(get);
          remoteResponseCode = httpResponse.getStatusLine().getStatusCode();
          responseTimestamp = System.currentTimeMillis();
          AgentUtils.debug(tag, "Remote response: " + remoteResponseCode + " in " + (responseTimestamp - requestTimestamp) + " millisecond(s)");
          if (helper != null) {
            helper.processResponse(httpResponse, remoteUrl);
          }
          HttpEntity entity = httpResponse.getEntity();
          if (remoteResponseCode == HttpURLConnection.HTTP_OK || remoteResponseCode == HttpURLConnection.HTTP_PARTIAL) {
            String contentType = null;
            Header header = entity.getContentType();
            if (header == null) {
              AgentUtils.warn(tag, "No content type received from remote server, making it video/mp2t");
              contentType = "video/mp2t";
            } else {
              contentType = header.getValue();
              AgentUtils.debug(tag, "Remote Content Type: " + contentType);
            }
            // An unknown length arrives as -1 and the int cast keeps it -1, which prepareStream
            // carries through.
            int contentLength = (int)httpResponse.getEntity().getContentLength();
            if (AgentUtils.isDebugEnabled()) {
              AgentUtils.debug(tag, "Remote Content Length: " + httpResponse.getEntity().getContentLength());
              AgentUtils.debug(tag, "Setting up input streams and such");
            }

            InputStream is = entity.getContent();

            // Set audit information
            audit.requestTime = requestTimestamp;
            audit.responseTime = responseTimestamp;
            audit.contentType = contentType;
            audit.contentLength = contentLength;
            audit.url = remoteUrl;

            // The wrapper gets the entity and the content, with the body stream as its source;
            // content and response lengths both start at the remote length until prepareStream
            // adjusts them.
            CipherProxyOutputStream cpos = new CipherProxyOutputStream(
                entity,
                HlsPlayerHelper.this.content,
                audit);
            cpos.setSource(is);
            proxyReply.contentLength = contentLength;
            proxyReply.responseLength = contentLength;
            proxyReply.contentType = contentType;

            prepareStream(track, proxyReply, cpos);
          } else {
            // Any status other than 200 or 206 prepares no stream and throws nothing; only the
            // native callback is told, with 404 reported as its own error. The response is
            // released, which frees the client's connection.
            AgentUtils.release(get, httpResponse, null);
            if (remoteResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
              DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR_NOT_FOUND, remoteUrl);
            } else {
              DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR, remoteUrl);
            }
          }
        } else {
          String track = mappedSegment.id;
          requestTimestamp = System.currentTimeMillis();
          // The URL is reparsed from its string form, and the request timestamp was taken before
          // connecting, so the measured time includes connection setup.
          HttpURLConnection connection = (HttpURLConnection)new URL(remoteUrl.toString()).openConnection();
          if (proxyReply.hasRange()) {
            String byteRange = proxyReply.rangeStart + "-" + (proxyReply.rangeStart + (proxyReply.rangeLength - 1));
            connection.addRequestProperty("Range", "bytes=" + byteRange);
            audit.rangeLength = proxyReply.rangeLength;
            audit.rangeStart = proxyReply.rangeStart;
          }

          // The configured timeouts are in seconds and converted to milliseconds, so 30 becomes
          // 30000.
          connection.setConnectTimeout(AgentUtils.connectTimeoutSeconds * 1000);
          connection.setReadTimeout(AgentUtils.readTimeoutSeconds * 1000);
          connection.setDoOutput(false);

          connection.setRequestProperty("User-Agent", AgentUtils.getUserAgent());

          connection.connect();

          remoteResponseCode = connection.getResponseCode();
          responseTimestamp = System.currentTimeMillis();
          AgentUtils.debug(tag, "Remote response: " + remoteResponseCode + " in " + (responseTimestamp - requestTimestamp) + " millisecond(s)");
          if (remoteResponseCode == HttpURLConnection.HTTP_OK || remoteResponseCode == HttpURLConnection.HTTP_PARTIAL) {
            int contentLength = connection.getContentLength();
            InputStream is = connection.getInputStream();
            // A missing content type defaults to video/mp2t, as in the Apache branch.
            String contentType = connection.getContentType() == null ? "video/mp2t" : connection.getContentType();

            // Set audit information
            audit.requestTime = requestTimestamp;
            audit.responseTime = responseTimestamp;
            audit.contentType = contentType;
            audit.contentLength = contentLength;
            audit.url = remoteUrl;

            CipherProxyOutputStream cpos = new CipherProxyOutputStream(
                connection,
                HlsPlayerHelper.this.content,
                audit);
            cpos.setSource(is);
            proxyReply.contentLength = contentLength;
            proxyReply.responseLength = contentLength;
            proxyReply.contentType = contentType;
            prepareStream(track, proxyReply, cpos);
          } else {
            // As in the Apache branch, no stream is prepared and nothing is thrown; 404 gets its
            // own error code.
            if (remoteResponseCode == HttpURLConnection.HTTP_NOT_FOUND) {
              DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR_NOT_FOUND, remoteUrl);
            } else {
              DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR, remoteUrl);
            }
          }

        }
      } catch (DRMAgentException e) {
        throw e;
      } catch (IOException e) {
        // An I/O failure notifies the native side with no URL and is wrapped as IO_HTTP_ERROR;
        // other exceptions are wrapped without the callback.
        AgentUtils.warn(tag, "IO error while handling request: " + e.getMessage(), e);
        DRMAgentNativeBridge.nativeErrorCallback(DRMError.IO_HTTP_ERROR, null);
        throw new DRMAgentException("IO error while processing streams: " + e.getMessage(), DRMError.IO_HTTP_ERROR, e);
      } catch (Exception e) {
        AgentUtils.warn(tag, "Error while processing streams: " + e.getMessage(), e);
        throw new DRMAgentException("Error while processing streams: " + e.getMessage(), DRMError.IO_HTTP_ERROR, e);
      }
    }

    /**
     * Attaches the final stream to the reply, deciding encryption from key information registered
     * for the track id or, without it, by peeking at the first 30 bytes; every path that does not
     * throw ends by setting proxyReply.inputStream.
     */
    private void prepareStream(
        String track,
        ProxyMessages.Reply proxyReply,
        InputStream os) throws IOException {
      KeyExtensionManager.KeyInformation ki = KeyExtensionManager.getKeyInformation(track);
      if (ki != null) {
        proxyReply.encrypted = true; // We sure can say it's encrypted
        // In the Krypton path the stream passes on untouched and the DRM header and IV travel as
        // separate reply fields, with the IV length fixed at 16 bytes.
        if (ki.useKrypton) {
          proxyReply.inputStream = os;
          proxyReply.useKrypton = true;
          proxyReply.drmHeader = ki.drmHeader;
          proxyReply.drmHeaderLength = ki.drmHeader.length;
          proxyReply.iv = ki.iv;
          proxyReply.ivLength = 16;
        } else {
          byte[] drmKeyHeader = ki.drmHeader;

          int secure = drmKeyHeader.length;
          // We need to inject our DRM header in here... An unknown length (-1) stays unknown.
          proxyReply.responseLength = proxyReply.contentLength < 0 ? -1 : proxyReply.contentLength + secure;
          // The pushback buffer is exactly the header length, so the whole header fits and is read
          // before the segment body; 1000 content bytes and a 64-byte header give a responseLength
          // of 1064.
          PushbackInputStream pbis = new PushbackInputStream(new BufferedInputStream(os, 50 * 1024), secure);
          pbis.unread(drmKeyHeader);
          os = pbis;
        }
      } else {
        // Without key information, up to 30 bytes are read into b and pushed back afterwards, so
        // the consumer still gets the stream from its first byte; after a short read the unfilled
        // tail of b stays zero.
        PushbackInputStream pbis = new PushbackInputStream(new BufferedInputStream(os, 500 * 1024), 30);
        byte b[] = new byte[30];

        int read = pbis.read(b, 0, b.length);

        if (SecurityHeaders.isMissing(b)) {
          // A 0x47 first byte with scrambling bits set leaves encrypted as it was; since bytes are
          // signed, b[3] >> 6 is zero only for values 0x00 through 0x3F.
          if (b[0] == 0x47) {
            // TS sync byte; the two top bits of the fourth byte are the
            // transport scrambling control bits
            if (b[3] >> 6 == 0) {
              AgentUtils.debug(tag, "Fourth byte indicates raw TS stream, will go with that");
              proxyReply.encrypted = false;
            }
          } else {
            // Neither a security header nor a TS sync byte, so the segment is passed on as
            // unencrypted.
            AgentUtils.warn(tag, "Could not detect content...");
            proxyReply.encrypted = false;
          }
        } else {
          // Security Header found...
          long headerLength = ((b[7] & 0x0FF) << 24) + (b[6] << 16 & 0x0FF) + ((b[5] & 0x0FF) << 8) + (b[4] & 0x0FF);
          // The security chunk length is read little-endian from bytes 8 to 11, so 10 00 00 00
          // gives 16, and is subtracted from contentLength.
          int sdxLen = ((b[11] & 0x0FF) << 24) + ((b[10] & 0x0FF) << 16) + ((b[9] & 0x0FF) << 8) + (b[8] & 0x0FF);
          proxyReply.contentLength -= sdxLen; // We remove the security chunk
          proxyReply.encrypted = true;
        }

        // Exactly the bytes read are pushed back, within the 30-byte pushback capacity.
        pbis.unread(b, 0, read);

        os = pbis;
      }

      proxyReply.inputStream = os;
    }
  }
}
