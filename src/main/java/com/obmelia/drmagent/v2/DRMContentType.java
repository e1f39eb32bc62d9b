/*
 * Lists the MIME types of content parts, each constant carrying its type string.
 */
package com.obmelia.drmagent.v2;

/**
 * Media types of the parts of a content.
 */
public enum DRMContentType {
    DRM_MIMETYPE_AUDIO_AAC("audio/aac"),
    DRM_MIMETYPE_VIDEO_MP2T("video/mp2t");

    /**
     * The exact MIME string, fixed for each constant.
     */
    private final String contentType;

    DRMContentType(String contentType) {
        this.contentType = contentType;
    }

    /** @return the MIME type */
    public String getContentType() {
        return contentType;
    }
}
