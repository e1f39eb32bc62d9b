/*
 * Stand-in for the agent's native bridge to the player (a device library that can't be had here):
 * decrypting and queueing encrypted samples is native, so every call answers NOT_SUPPORTED.
 */
package com.obmelia.drmagent.v2.internal.exoplayer;

import android.media.MediaCodec;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.internal.DRMContentImpl;

import java.nio.ByteBuffer;

final class ExoplayerNativeBridge {

    private ExoplayerNativeBridge() {
    }

    static ByteBuffer createSampleBuffer(MediaCodec.CryptoInfo info) {
        throw notSupported();
    }

    static int getEncryptedSize(MediaCodec.CryptoInfo info) {
        throw notSupported();
    }

    static int getMediaId(DRMContentImpl content) {
        throw notSupported();
    }

    static void queueInputBuffer(long codecContext, ByteBuffer input, int hds, int mediaId, byte[] key,
            ByteBuffer encrypted, int limit, int index, int offset, int encryptedSize, long presentationTimeUs,
            int flags, boolean isVideo) {
        throw notSupported();
    }

    private static DRMAgentException notSupported() {
        return new DRMAgentException("Encrypted samples are decrypted natively", DRMError.NOT_SUPPORTED);
    }
}
