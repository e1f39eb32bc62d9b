/*
 * Declares the DRM agent's operations: opening content, acquiring licences, reading and writing
 * the configuration, listeners, HDMI receivers and the download manager. A nested factory holds
 * the single instance in a static field. Its lookup, creation and release methods are synchronized
 * on the factory class, while installPKI is not and passes the bytes it reads straight to the
 * native bridge. Callers create the agent with the getInstance that takes a licence, fetch it
 * later with the getInstance that takes no arguments, and end with releaseInstance.
 */
package com.obmelia.drmagent.v2;

import android.content.Context;

import com.obmelia.drmagent.v2.download.DownloadManager;
import com.obmelia.drmagent.v2.internal.DRMAgentImpl;
import com.obmelia.drmagent.v2.internal.DRMAgentNativeBridge;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

/**
 * The DRM agent: opens contents and acquires their licences. One instance serves the process; it
 * is created and released through {@link DRMAgentFactory}.
 */
public interface DRMAgent {

    /**
     * Opens a content.
     *
     * @throws DRMAgentException when the agent is not licensed or the content can't be opened
     */
    DRMContent getDRMContent(URI contentUri, DRMContentFormat format, DRMScheme scheme);

    /**
     * @return true when the licence of the request's content was acquired
     * @throws DRMAgentException when the agent is not licensed
     */
    boolean acquireLicense(AcquireLicenseRequest request);

    /**
     * @return a copy of the configuration in force
     */
    DRMAgentConfiguration getDRMAgentConfiguration();

    void setDRMAgentConfiguration(DRMAgentConfiguration configuration);

    void addDRMCallbackListener(DRMCallbackListener listener);

    void addHDMIBroadcastReceiver(Context context);

    void removeHDMIBroadcastReceiver(Context context);

    /**
     * @return the agent's download manager, which downloads contents into its cache
     */
    DownloadManager getDownloadManager();

    /**
     * Creates, hands out and releases the process-wide agent.
     */
    final class DRMAgentFactory {

        /**
         * The only instance. It is null before the first getInstance with arguments and again
         * after releaseInstance.
         */
        private static DRMAgentImpl instance;

        private DRMAgentFactory() {
        }

        public static synchronized boolean isInitialized() {
            return instance != null;
        }

        /**
         * Installs a device key or certificate in the native core; the stream is read whole and
         * closed.
         */
        public static void installPKI(Context context, PKIType type, InputStream in) throws IOException {
            // The whole stream is buffered in memory before the native call.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    data.write(buffer, 0, n);
                }
            } finally {
                // The stream is closed even when reading fails, so the caller must not reuse it.
                in.close();
            }
            // The type is passed as its enum ordinal, so reordering PKIType's constants changes
            // what the native side receives.
            DRMAgentNativeBridge.nativeInstallPKI(type.ordinal(), data.toByteArray());
        }

        /**
         * Creates the agent, or returns the one that exists. The native core checks the agent
         * licence; an agent whose licence it refuses opens no content and acquires no licence.
         */
        public static synchronized DRMAgent getInstance(Context context, DRMLogLevel logLevel, byte[] licence) {
            // The arguments matter only when the agent is first created; later calls return the
            // existing agent whatever they pass.
            if (instance == null) {
                // The native licence check runs once, and its result goes to the new agent.
                instance = new DRMAgentImpl(context, DRMAgentNativeBridge.nativeCheckLicense(licence));
            }
            return instance;
        }

        /**
         * @return the agent created earlier, or null
         */
        public static synchronized DRMAgent getInstance() {
            return instance;
        }

        public static synchronized void releaseInstance() {
            if (instance != null) {
                // The agent is released before the field is cleared, so a later getInstance with
                // arguments creates a fresh agent.
                instance.release();
                instance = null;
            }
        }
    }
}
