package com.obmelia.drmagent.v2.internal.nativeplayer.mp4;

/**
 * Stand-in: the parsed manifest of a CFF or PIFF content. The agent has no parser for it, so none
 * is ever made (DRMContentImpl.getMP4Manifest reports the format as not supported).
 */
public class MP4Manifest {
}
