/*
 * Declares the callbacks the agent makes to the application about opened contents, errors, fetched
 * playlists and silent licence requests.
 */
package com.obmelia.drmagent.v2;

import java.net.URI;

/**
 * Notifications from the agent.
 */
public interface DRMCallbackListener {

    void contentActivated(URI contentUrl);

    void errorReceived(DRMError error, URI contentUrl);

    /**
     * Called with each media descriptor (playlist) as fetched; the agent uses the returned text.
     */
    String mediaDescriptorReceived(String mediaDescriptor, URI contentUrl);

    void silentEntitlementAcquisitionInitiated(AcquireLicenseRequest request);
}
