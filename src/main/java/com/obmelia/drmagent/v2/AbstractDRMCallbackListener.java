/*
 * A do-nothing base for DRM callback listeners, so that a subclass overrides only the
 * notifications it needs.
 */
package com.obmelia.drmagent.v2;

import java.net.URI;

/**
 * A {@link DRMCallbackListener} that ignores every notification and leaves descriptors unchanged.
 */
public abstract class AbstractDRMCallbackListener implements DRMCallbackListener {

    @Override
    public void contentActivated(URI contentUrl) {
    }

    @Override
    public void errorReceived(DRMError error, URI contentUrl) {
    }

    @Override
    public String mediaDescriptorReceived(String mediaDescriptor, URI contentUrl) {
        // Returns the given descriptor as it is, so a subclass that doesn't override this method
        // changes nothing.
        return mediaDescriptor;
    }

    @Override
    public void silentEntitlementAcquisitionInitiated(AcquireLicenseRequest request) {
    }
}
