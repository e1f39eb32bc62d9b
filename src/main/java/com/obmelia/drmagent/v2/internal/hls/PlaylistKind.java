package com.obmelia.drmagent.v2.internal.hls;

/**
 * The possible HLS playlist kind.
 */
public final class PlaylistKind {
	/**
	 * Kinds are plain int constants and are compared by value.
	 */
	public static final int VOD = 1;

	public static final int EVENT = 2;

	/** All kinds. */
	private static final int[] VALUES = {VOD, EVENT};

	protected PlaylistKind() {
		super();
	}
}
