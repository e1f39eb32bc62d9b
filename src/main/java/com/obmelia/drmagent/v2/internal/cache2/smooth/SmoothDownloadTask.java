/*
 * Holds a request's options and the parsed Smooth Streaming manifest, both fixed at construction.
 * It also holds a mutable selection, which the constructor leaves null until a caller assigns a
 * track.
 */
package com.obmelia.drmagent.v2.internal.cache2.smooth;

import com.obmelia.drmagent.v2.internal.cache2.DownloadOptions;
import com.obmelia.drmagent.v2.internal.nativeplayer.smooth.SmoothManifest;

/**
 * Stand-in: what a Smooth Streaming download takes; never made, as its source reports the format
 * as not supported.
 */
public class SmoothDownloadTask extends DownloadOptions {

    public final SmoothManifest manifest;

    /** The track chosen for the download. */
    public SmoothManifest.Track selection;

    public SmoothDownloadTask(DownloadOptions options, SmoothManifest manifest) {
        super(options);
        this.manifest = manifest;
    }
}
