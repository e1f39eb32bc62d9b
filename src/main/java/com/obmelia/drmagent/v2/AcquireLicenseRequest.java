/*
 * Pairs a DRM content with optional custom data for its licence request. The content is fixed when
 * the request is built; the custom data can be set later.
 */
package com.obmelia.drmagent.v2;

/**
 * A request for the licence of a content, with the custom data the licence server expects.
 */
public class AcquireLicenseRequest {

    private final DRMContent content;
    /**
     * Null until setCustomData is called.
     */
    private String customData;

    public AcquireLicenseRequest(DRMContent content) {
        this.content = content;
    }

    public DRMContent getDRMContent() {
        return content;
    }

    public String getCustomData() {
        return customData;
    }

    public void setCustomData(String customData) {
        this.customData = customData;
    }
}
