/*
 * Stand-in for the bandwidth meter of the player library fork (the library is not rebuilt here):
 * the engine stand-in transfers nothing, so there is nothing to measure.
 */
package com.obmelia.android.exoplayer.upstream;

public final class DefaultBandwidthMeter implements TransferListener {
}
