/*
 * Stand-in for the codec-based track renderer of the player library fork (the library is not
 * rebuilt here): it renders nothing, so it never creates a codec nor calls its MediaCodecFacade,
 * the fork's hook through which the agent queues the samples.
 */
package com.obmelia.android.exoplayer;

import android.media.MediaCodec;

import com.obmelia.android.exoplayer.upstream.HttpDataSource;

import java.nio.ByteBuffer;

public class MediaCodecTrackRenderer extends TrackRenderer {

    /** Message types: a Surface for a video renderer, a Float volume for an audio renderer. */
    public static final int MSG_SET_SURFACE = 1;
    public static final int MSG_SET_VOLUME = 1;

    public interface MediaCodecFacade {

        void mediaCodecCreated(MediaCodec mediaCodec);

        ByteBuffer[] getInputBuffers();

        void queueSecureInputBuffer(int index, int offset, MediaCodec.CryptoInfo info, long presentationTimeUs,
                int flags);

        void queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags);
    }

    public static class DecoderInitializationException extends Exception {

        private static final long serialVersionUID = 1L;
    }

    public MediaCodecTrackRenderer(HttpDataSource dataSource, String[] tracks, long durationUs,
            MediaCodecFacade facade) {
        super(dataSource, tracks, durationUs);
    }
}
