/*
 * Stand-in for the DRM agent's native core (a device library that can't be had here). It holds no
 * key: it refuses every agent licence, and its licence server refuses every licence request.
 */
package com.obmelia.drmagent.v2.internal;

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
}
