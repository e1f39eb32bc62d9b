/*
 * Pairs a request's options, handed to the DownloadOptions constructor, with the parsed MP4
 * manifest of a CFF or PIFF content, which is set once in the final manifest field.
 */
package com.obmelia.drmagent.v2.internal.cache2.mp4;

import com.obmelia.drmagent.v2.internal.cache2.DownloadOptions;
import com.obmelia.drmagent.v2.internal.nativeplayer.mp4.MP4Manifest;

/**
 * Stand-in: what a CFF/PIFF download takes; never made, as its source reports the format as not
 * supported.
 */
public class CffDownloadTask extends DownloadOptions {

    public final MP4Manifest manifest;

    public CffDownloadTask(DownloadOptions options, MP4Manifest manifest) {
        super(options);
        this.manifest = manifest;
    }
}
