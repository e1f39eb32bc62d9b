package com.obmelia.drmagent.v2.internal.hls;

/**
 * The possible HLS playlist kind.
 */
public final class PlaylistKind {
	/**
	 * Kinds are plain int constants and are compared by value.
	 */
	public static final int FIRST = 1;

	public static final int SECOND = 2;

	/** All kinds. */
	private static final int[] VALUES = {FIRST, SECOND};

	protected PlaylistKind() {
		super();
	}
}
