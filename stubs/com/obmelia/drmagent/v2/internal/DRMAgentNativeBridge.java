/*
 * Stand-in for the DRM agent's native core (a device library that can't be had here). It holds no
 * key: it refuses every agent licence, and its licence server refuses every licence request.
 */
package com.obmelia.drmagent.v2.internal;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCallbackListener;
import com.obmelia.drmagent.v2.DRMError;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public final class DRMAgentNativeBridge {

    private static final Map<Integer, byte[]> pki = new HashMap<Integer, byte[]>();

    private DRMAgentNativeBridge() {
    }

    /** @return whether the agent licence is valid: never, here */
    public static boolean nativeCheckLicense(byte[] licence) {
        return false;
    }

    public static synchronized void nativeInstallPKI(int type, byte[] data) {
        pki.put(type, data);
    }

    /** @return whether the licence server granted the licence: never, here */
    public static boolean nativeAcquireLicense(String customData) {
        return false;
    }

    /**
     * Reports an error of the playback chain to the agent's listeners.
     *
     * @param url the resource that failed, or null
     */
    public static void nativeErrorCallback(DRMError error, URL url) {
        DRMAgentImpl agent = AgentUtils.agent;
        if (agent == null) {
            return;
        }
        URI uri = null;
        try {
            uri = url == null ? null : url.toURI();
        } catch (URISyntaxException e) {
            AgentUtils.warn("DRMAgentNativeBridge", "Not a URI: " + url);
        }
        for (DRMCallbackListener listener : agent.getDRMCallbackListeners()) {
            listener.errorReceived(error, uri);
        }
    }

    /** Turns off the native core's HTTP cache for the calling thread; this stand-in has none. */
    public static void disableHTTPCachingForThread() {
    }

    /** @return the native core's decryption context: none here */
    public static int nativeResolveDaandContextHandle() {
        throw new DRMAgentException("No native decryption context", DRMError.NOT_SUPPORTED);
    }
}
