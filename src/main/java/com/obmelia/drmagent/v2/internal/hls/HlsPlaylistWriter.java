/*
 * Rewrites an HLS playlist as the parser reports its tags. Each parser callback appends the
 * matching tag line to an in-memory buffer, and segment, variant and media-playlist URLs are
 * swapped for unique names from MediaUrlMapper; each segment is also registered there under this
 * writer's content id. Options set before parsing can round segment durations, scale advertised
 * bandwidths, drop variants whose quality level is excluded, or leave variants unwritten. A nested
 * parse gets its own buffer: beginParse pushes the enclosing buffer on a stack and finishParse
 * flushes the inner one and pops back, so getPlaylistBytes after the outermost finishParse returns
 * that playlist's text.
 */
package com.obmelia.drmagent.v2.internal.hls;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentType;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.hls.MediaSegment;
import com.obmelia.drmagent.v2.internal.nativeplayer.MediaUrlMapper;
import com.obmelia.drmagent.v2.internal.nativeplayer.NativePlayerBase;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsPlaylistWriter extends PlaylistParserCallback {
	/**
	 * Matches an info line only if its duration has a decimal point, capturing the duration (up to
	 * five decimals) and everything after the comma. An integer duration such as "#EXTINF:10,"
	 * does not match.
	 */
	public static final Pattern EXTINF_PATTERN = Pattern
			.compile("^\\#EXTINF:(\\d{1,}\\.\\d{1,5}),(.*)");

	/**
	 * Buffers of enclosing playlists, saved while a nested playlist is written; beginParse pushes
	 * onto it and finishParse pops from it.
	 */
	private Stack<PlaylistBuffer> bufferStack = new Stack<PlaylistBuffer>();
	/**
	 * Multiplier applied to each variant's BANDWIDTH; the default of 1.0 writes the value
	 * unchanged.
	 */
	private float bandwidthScale = 1.0f;

	private String logTag = "PlaylistScramblerParserCallback";

	/**
	 * The buffer every write method appends to. It is null until the first beginParse, so write
	 * calls must come after that.
	 */
	private PlaylistBuffer currentBuffer;

	/** Whether to round off durations in the playlist. */
	private boolean roundDurations = false;

	/** The quality levels for variant playlists. */
	private List<DRMContent.VideoQualityLevel> qualityLevels = Collections.emptyList();

	/** Whether to include variant playlists. */
	private boolean includeVariants = true;

	/**
	 * The content that registered media segments belong to; passed to
	 * MediaUrlMapper.registerMedia.
	 */
	private UUID contentId;

	public HlsPlaylistWriter(UUID contentId) {
		this.contentId = contentId;
	}

	public final void setBandwidthScale(float scale) {
		this.bandwidthScale = scale;
	}

	/**
	 * The levels that filterVariant hands to NativePlayerBase.isQualityLevelExcluded; by default
	 * an empty list.
	 */
	public final void setQualityLevels(List<DRMContent.VideoQualityLevel> levels) {
		this.qualityLevels = levels;
	}

	public final void setRoundDurations(boolean roundDurations) {
		this.roundDurations = roundDurations;
	}

	@Override
	public void writeDiscontinuity() {
		super.writeDiscontinuity();

		try {
			currentBuffer.writer.append("#EXT-X-DISCONTINUITY");
			currentBuffer.writer.append('\n');
		} catch (IOException ioe) {
			AgentUtils.logError(logTag,
					"Error while discontinuity found: " + ioe.getMessage(), ioe);
		}
	}

	@Override
	public void beginParse(URL url, int lengthHint) {
		super.beginParse(url, lengthHint);
		try {

			if (AgentUtils.isDebugEnabled()) {
				AgentUtils.logDebug(logTag,
						"Starting parse with %d bytes as a hint", lengthHint);
				AgentUtils.logDebug(logTag, "Stack size: %d", bufferStack.size());
			}

			// On a nested parse the enclosing playlist's buffer is saved so that finishParse can
			// restore it; the first parse has nothing to save.
			if (currentBuffer != null) {
				bufferStack.push(currentBuffer);
			}

			// Start a new buffer
			currentBuffer = new PlaylistBuffer();
			// lengthHint only sets the initial capacity, and the stream grows past it as needed.
			currentBuffer.bytes = new ByteArrayOutputStream(lengthHint);
			// OutputStreamWriter without a charset encodes with the platform default. The
			// BufferedWriter may hold text back until finishParse flushes it.
			currentBuffer.writer = new BufferedWriter(new OutputStreamWriter(
					currentBuffer.bytes));

			// Every rewritten playlist starts with the #EXTM3U header, written before any parser
			// callback can append tags.
			currentBuffer.writer.append("#EXTM3U");
			currentBuffer.writer.append('\n');

		} catch (Exception exc) {
			AgentUtils.logError(logTag, "Error while media segment number found: "
					+ exc.getMessage(), exc);
		}
	}

	@Override
	public void writeMediaSegment(MediaSegment mediaSegment) {

		try {
			String segmentUrl;
			// The resolved URL is preferred; the raw URI from the playlist is the fallback when
			// none was resolved.
			if (mediaSegment.getUrl() == null) {
				segmentUrl = mediaSegment.getUri();
			} else {
				segmentUrl = mediaSegment.getUrl().toString();
			}

			// Write EXTINF-Tag
			Writer writer = currentBuffer.writer;

			String infoLine;
			// Example: "#EXTINF:9.97,intro" matches with group 1 "9.97", Math.round gives 10, and
			// the line becomes "#EXTINF:10,intro". Lines the pattern rejects pass through
			// unchanged.
			if (roundDurations) {
				Matcher matcher = EXTINF_PATTERN.matcher(mediaSegment.getInfoLine());
				if (matcher.matches()) {
					int rounded = Math.round(Float.parseFloat(matcher.group(1)));
					infoLine = "#EXTINF:" + rounded + "," + matcher.group(2);
				} else {
					infoLine = mediaSegment.getInfoLine();
				}
			} else {
				infoLine = mediaSegment.getInfoLine();
			}

			writer.append(infoLine);
			currentBuffer.writer.append('\n');

			// Make unique file
			String u = segmentUrl;
			// Byte-range segments can share one URL. Appending "#length@offset" makes each range
			// map to its own unique name.
			if (mediaSegment.hasByteRange()) {
				u += "#" + mediaSegment.getByteRangeLength() + "@" + mediaSegment.getByteRangeOffset();
			}

			// This name is written into the playlist in place of the segment URL; the entry
			// registered below links it to the real URL.
			String uniqueName = MediaUrlMapper.createUniqueName(u, null);

			// Content type of the segment
			String contentType;
			// Only the suffix is checked: a URL ending in "aac" is registered as AAC audio, and
			// anything else as MPEG-2 transport stream.
			if (segmentUrl.endsWith("aac")) {
				contentType = DRMContentType.DRM_MIMETYPE_AUDIO_AAC
						.getContentType();
			} else {
				contentType = DRMContentType.DRM_MIMETYPE_VIDEO_MP2T
						.getContentType();
			}

			// Records the unique name together with the real URL, MIME type, sequence number,
			// duration and byte range under this content id.
			MediaUrlMapper.MediaEntry mediaInfo = MediaUrlMapper.registerMedia(
					uniqueName, contentId, segmentUrl, MediaUrlMapper.MediaType.MEDIA_SEGMENT, null,
					false, null, contentType, mediaSegment.getSequenceNumber(),
					mediaSegment.getDuration(), -1, mediaSegment.getByteRangeOffset(),
					mediaSegment.getByteRangeLength());

			// Both start times begin as the segment's start time from the parser.
			mediaInfo.startTime = mediaSegment.getStartTime();
			mediaInfo.originalStartTime = mediaSegment.getStartTime();

			currentBuffer.writer.append(uniqueName);
			currentBuffer.writer.append('\n');
		} catch (Exception exc) {
			AgentUtils.logError(logTag,
					"Error while handling media segment: " + exc.getMessage(),
					exc);
		}
	}

	@Override
	public void writeMediaSequence(int mediaSequenceNumber) {
		try {
			currentBuffer.writer.append("#EXT-X-MEDIA-SEQUENCE");
			currentBuffer.writer.append(':');
			currentBuffer.writer.append(Integer.toString(mediaSequenceNumber));
			currentBuffer.writer.append('\n');
		} catch (Exception exc) {
			AgentUtils.logError(logTag, "Error while media segment number found: "
					+ exc.getMessage(), exc);
		}
	}

	@Override
	public final void writeVersion(int version) {
		try {
			currentBuffer.writer.append("#EXT-X-VERSION");
			currentBuffer.writer.append(':');
			currentBuffer.writer.append(Integer.toString(version));
			currentBuffer.writer.append('\n');
		} catch (Exception exc) {
			AgentUtils.logError(logTag, "Error while version found: " + exc.getMessage(), exc);
		}
	}

	@Override
	public void writeTargetDuration(int targetDuration) {
		try {
			currentBuffer.writer.append("#EXT-X-TARGETDURATION");
			currentBuffer.writer.append(':');
			currentBuffer.writer.append(Integer.toString(targetDuration));
			currentBuffer.writer.append('\n');
		} catch (Exception exc) {
			AgentUtils.logError(logTag, "Error while target duration found: " + exc
					.getMessage(), exc);
		}
	}

	/**
	 * Sets whether to include variants in the playlist.
	 * 
	 * @param enable
	 *            {@code true} if variants should be included, {@code false}
	 *            otherwise.
	 */
	public final void setIncludeVariants(boolean enable) {
		includeVariants = enable;
	}

	/**
	 * Writes the given variant stream playlist to the output.
	 * 
	 * @param playlist
	 *            The variant stream playlist to write.
	 */
	public final void writeVariantStream(MediaPlaylist playlist) {
		AgentUtils.logDebug(logTag, "Including selected video quality level %d",
				playlist.getBandwidth());

		try {
			// Example: a bandwidth of 2000000 with a scale of 0.75 gives 1500000; the cast drops
			// any fraction.
			int scaledBandwidth = (int) (playlist.getBandwidth() * bandwidthScale);

			// rewrite variant playlist
			currentBuffer.writer.append("#EXT-X-STREAM-INF");
			currentBuffer.writer.append(':');

			// Attributes are written in the map's iteration order, separated by commas, with none
			// after the last.
			Iterator<Map.Entry<String, MediaPlaylist.Attribute>> tagsIter =
					playlist.getAttributes().entrySet().iterator();
			while (tagsIter.hasNext()) {
				Map.Entry<String, MediaPlaylist.Attribute> tag = tagsIter.next();
				String tagKey = tag.getKey();

				// Only BANDWIDTH is replaced, by the scaled value; every other attribute is copied
				// with its raw text.
				if ("BANDWIDTH".equals(tagKey)) {
					currentBuffer.writer.append("BANDWIDTH=" + scaledBandwidth);
				} else {
					currentBuffer.writer.append(tag.getValue().name);
					currentBuffer.writer.append('=');
					currentBuffer.writer.append(tag.getValue().rawValue);
				}

				if (tagsIter.hasNext()) {
					currentBuffer.writer.append(',');
				}
			}
			currentBuffer.writer.append('\n');

			// On the line after the tag, the variant's URL is replaced by a unique name with an
			// m3u8 extension.
			String variantPlaylistUrl = MediaUrlMapper.createUniqueName(playlist.getUrl()
					.toString(), "m3u8");
			currentBuffer.writer.append(variantPlaylistUrl);
			currentBuffer.writer.append('\n');
		} catch (Exception exc) {
			AgentUtils.logError(logTag,
					"Error while variant playlist found: " + exc
							.getMessage(), exc);
		}
	}

	@Override
	public MediaPlaylist filterVariant(MediaPlaylist playlist) {
		AgentUtils.logDebug(logTag, "Evaluating playlist with bitrate %d",
				playlist.getBandwidth());

		// An excluded variant returns null and is not written. Any other variant is returned, but
		// written only when includeVariants is set.
		if (NativePlayerBase.isQualityLevelExcluded(qualityLevels, playlist)) {
			AgentUtils.logDebug(logTag, "Omitting non-included variant playlist with bitrate %d", playlist.getBandwidth());
			playlist = null;
		} else if (includeVariants) {
			writeVariantStream(playlist);
		}

		return playlist;
	}

	@Override
	public final MediaPlaylist writeMediaTag(MediaPlaylist playlist) {
		Map<String, MediaPlaylist.Attribute> tags = playlist.getAttributes();

		// Expects a TYPE attribute. This lookup is outside the try, so a missing attribute is not
		// caught here.
		AgentUtils.logDebug(logTag, "Media playlist of type %s found",
				tags.get("TYPE").value);

		try {
			// rewrite media playlist
			currentBuffer.writer.append("#EXT-X-MEDIA");
			currentBuffer.writer.append(':');

			Iterator<Map.Entry<String, MediaPlaylist.Attribute>> tagsIter =
					tags.entrySet().iterator();
			while (tagsIter.hasNext()) {
				Map.Entry<String, MediaPlaylist.Attribute> tag = tagsIter.next();
				// The attribute's own name is used here, not the map key as in writeVariantStream.
				String tagKey = tag.getValue().name;

				// URI is rewritten to the quoted unique name of the playlist's URL.
				if ("URI".equals(tagKey)) {
					String mediaPlaylistUrl = playlist.getUrl()
							.toString();
					String rewrittenMediaPlaylistUrl = MediaUrlMapper
							.createUniqueName(mediaPlaylistUrl, "m3u8");

					currentBuffer.writer.append("URI");
					currentBuffer.writer.append('=');
					currentBuffer.writer.append("\""
							+ rewrittenMediaPlaylistUrl + "\"");
				} else {
					currentBuffer.writer.append(tagKey);
					currentBuffer.writer.append('=');

					String tagValue = tag.getValue().rawValue;
					// DEFAULT and AUTOSELECT are written from their parsed value; every other
					// attribute keeps its raw text.
					if ("DEFAULT".equals(tagKey)
							|| "AUTOSELECT".equals(tagKey)) {
						currentBuffer.writer.append(tag.getValue().value);
					} else {
						currentBuffer.writer.append(tagValue);
					}
				}

				if (tagsIter.hasNext()) {
					currentBuffer.writer.append(',');
				}
			}
			currentBuffer.writer.append('\n');
		} catch (Exception exc) {
			AgentUtils.logError(logTag,
					"Error while variant playlist found: " + exc
							.getMessage(), exc);
		}

		return playlist;
	}

	@Override
	public void writeEndOfList(boolean vodPlaylist, String eolTag) {
		super.writeEndOfList(vodPlaylist, eolTag);
		try {
			// The end tag text is written exactly as the parser passed it, after the parent's
			// handling.
			currentBuffer.writer.append(eolTag);
			currentBuffer.writer.append('\n');
		} catch (IOException ioe) {
			AgentUtils.logError(logTag, "Error while end of list found: " + ioe
					.getMessage(), ioe);
		}
	}

	@Override
	public void writePlaylistType(int playlistType, String playlistTypeTag) {
		super.writePlaylistType(playlistType, playlistTypeTag);
		try {
			// The playlist type line is copied from the parser's tag text, not built from
			// playlistType.
			currentBuffer.writer.append(playlistTypeTag);
			currentBuffer.writer.append('\n');
		} catch (IOException ioe) {
			AgentUtils.logError(logTag,
					"Error while playlist type found: " + ioe.getMessage(), ioe);
		}
	}

	@Override
	public void writeEncryptionKey(EncryptionKey encryptionKey) {
		super.writeEncryptionKey(encryptionKey);

		try {
			currentBuffer.writer.append("#EXT-X-KEY");
			currentBuffer.writer.append(':');

			currentBuffer.writer.append("METHOD");
			currentBuffer.writer.append('=');
			currentBuffer.writer.append(encryptionKey.getMethod());

			// URI is optional and written in quotes; IV is optional and written as given, without
			// quotes.
			if (encryptionKey.getUri() != null) {
				currentBuffer.writer.append(',');
				currentBuffer.writer.append("URI");
				currentBuffer.writer.append('=');
				currentBuffer.writer.append("\"" + encryptionKey
						.getUri() + "\"");
			}
			if (encryptionKey.getIv() != null) {
				currentBuffer.writer.append(',');
				currentBuffer.writer.append("IV");
				currentBuffer.writer.append('=');
				currentBuffer.writer.append(encryptionKey.getIv());
			}
			currentBuffer.writer.append('\n');
		} catch (IOException exc) {
			AgentUtils.logError(logTag,
					"Error while encryption key found: " + exc
							.getMessage(), exc);
		}
	}


	@Override
	public void finishParse(MediaPlaylist playlist) {
		super.finishParse(playlist);

		try {
			// Flushing moves the BufferedWriter's pending text into the byte stream. Closing a
			// ByteArrayOutputStream leaves its contents readable for getPlaylistBytes.
			currentBuffer.writer.flush();
			currentBuffer.writer.close();

			AgentUtils.logDebug(logTag, "Size of stream at end of parse: %d",
					currentBuffer.bytes.size());
			AgentUtils.logDebug(logTag, "Stack size: %d", bufferStack.size());

			// Return to the buffer of the enclosing playlist, if any
			if (!bufferStack.isEmpty()) {
				currentBuffer = bufferStack.pop();
			}
		} catch (IOException ioe) {
			// Unlike the write methods, which only log, a failure here is thrown.
			throw new DRMAgentException("Unable to flush output stream: " + ioe
					.getMessage(), DRMError.IO_ERROR, ioe);
		}
	}

	/**
	 * Returns the playlist bytes.
	 * 
	 * @return The playlist bytes.
	 */
	public final byte[] getPlaylistBytes() {
		// Reads whichever buffer is current, so call it after finishParse of the playlist you
		// want. While a nested parse is still open, it returns the inner buffer's bytes so far.
		return currentBuffer.bytes.toByteArray();
	}

	/**
	 * Contains the buffer and writer for writing playlists.
	 */
	private final class PlaylistBuffer {
		private ByteArrayOutputStream bytes;
		private Writer writer;
	}
}
