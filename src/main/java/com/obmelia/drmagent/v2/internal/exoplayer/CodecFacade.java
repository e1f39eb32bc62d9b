/*
 * Adapts a MediaCodec for the renderer so that encrypted samples go to native code along with the
 * codec's native pointer, while clear samples go straight to the codec. mediaCodecCreated must run
 * first. It stores the codec, decides from the first supported MIME type whether the codec is a
 * video decoder, and reads the codec's native pointer by reflection. getInputBuffers then caches
 * the input buffer array. queueSecureInputBuffer indexes that array and passes the pointer, the
 * content's media id and a native handle when it forwards each encrypted sample.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCodec;
import android.os.Build;

import com.obmelia.android.exoplayer.MediaCodecTrackRenderer;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.AgentUtils;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;
import com.obmelia.drmagent.v2.internal.buffer.ByteBufferPool;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;

public final class CodecFacade implements MediaCodecTrackRenderer.MediaCodecFacade {

    private MediaCodec codec;
    private ByteBuffer[] inputBuffers;
    private boolean isVideo;
    /**
     * Native pointer read from the codec in mediaCodecCreated; it stays 0 until then.
     */
    private long nativeContext = 0;
    private DRMContentImpl content;

    public CodecFacade(final DRMContentImpl content) {
        this.content = content;
    }

    @Override
    public void mediaCodecCreated(final MediaCodec mediaCodec) {
        try {
            codec = mediaCodec;
            isVideo = false;
            // MediaCodec.getCodecInfo exists only from API 18, so on older devices isVideo stays
            // false for every codec.
            if (Build.VERSION.SDK_INT >= 18) {
                final String[] types = mediaCodec.getCodecInfo().getSupportedTypes();
                if (types != null && types.length > 0) {
                    isVideo = types[0].startsWith("video/");
                }
            }

            final Field nativeContextField = mediaCodec.getClass()
                    .getDeclaredField("mNativeContext");
            nativeContextField.setAccessible(true);
            // The field may be an int or a long. getInt on a long field throws
            // IllegalArgumentException, and the field is then read whole with getLong.
            try {
                nativeContext = nativeContextField.getInt(mediaCodec);
            } catch (IllegalArgumentException iae) {
                AgentUtils.logError("InsideMediaCodecFacade", "Caught error while extracting "
                        + "media codex ptr, will attempt to use long method");
                nativeContext = nativeContextField.getLong(mediaCodec);
            }
        } catch (Exception e) {
            AgentUtils.logError("InsideMediaCodecFacade", "Error while setting up codec details: " +
                    e.getMessage(), e);
            // Any failure above, such as getDeclaredField finding no such field, surfaces as
            // NOT_SUPPORTED.
            throw new DRMAgentException(e.getMessage(), DRMError.NOT_SUPPORTED, e);
        }
    }

    @Override
    public ByteBuffer[] getInputBuffers() {
        // Cached because queueSecureInputBuffer looks up inputBuffers[index], so this must be
        // called before any secure queueing.
        inputBuffers = codec.getInputBuffers();
        return inputBuffers;
    }

    @Override
    public void queueSecureInputBuffer(int index, int offset,
                                 MediaCodec.CryptoInfo info, long presentationTimeUs, int flags) {
        // The sample buffer built from the CryptoInfo comes from ByteBufferPool and is returned
        // there in the finally block, even when queueing throws.
        final ByteBuffer encrypted = ExoplayerNativeBridge.createSampleBuffer(info);
        try {
            final int encryptedSize = ExoplayerNativeBridge.getEncryptedSize(info);
            final int media_id = ExoplayerNativeBridge.getMediaId(content);
            final int hds = DRMAgentNativeBridge.nativeResolveDaandContextHandle();
            ExoplayerNativeBridge.queueInputBuffer(nativeContext, inputBuffers[index], hds, media_id,
                    info.key, encrypted, encrypted.limit(), index, offset, encryptedSize,
                    presentationTimeUs, flags, isVideo);
        } finally {
            ByteBufferPool.getInstance().release(encrypted);
        }
    }

    @Override
    public void queueInputBuffer(int index, int offset,
                                 int size, long presentationTimeUs, int flags) {
        // Clear samples need no native step and are passed directly to the codec.
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }
}
