/*
 * Implements the agent object that applications hold. It opens HLS contents and keeps one per URI,
 * stores the configuration and pushes its HTTP settings into AgentUtils, and passes playlist text
 * through the registered callback listeners. It also tracks HDMI plug state from a broadcast and
 * owns the download manager. Creating an instance makes it the agent that AgentUtils points to,
 * which contents use to reach the download manager, and release undoes that. Methods that touch
 * the configuration, the content map or the HDMI receiver are synchronized on the agent.
 */
package com.obmelia.drmagent.v2.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obmelia.drmagent.v2.AcquireLicenseRequest;
import com.obmelia.drmagent.v2.DRMAgent;
import com.obmelia.drmagent.v2.DRMAgentConfiguration;
import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMCallbackListener;
import com.obmelia.drmagent.v2.DRMContent;
import com.obmelia.drmagent.v2.DRMContentFormat;
import com.obmelia.drmagent.v2.DRMError;
import com.obmelia.drmagent.v2.DRMScheme;
import com.obmelia.drmagent.v2.internal.cache2.DownloadManagerImpl;

import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The agent behind {@link DRMAgent}.
 */
public class DRMAgentImpl implements DRMAgent {

    private static final String TAG = "DRMAgent";
    static final String ACTION_HDMI_PLUGGED = "android.intent.action.HDMI_PLUGGED";

    private final Context context;
    /**
     * When false, every getDRMContent and acquireLicense call throws GENERAL_DRM_ERROR.
     */
    private final boolean licensed;
    private DRMAgentConfiguration configuration = new DRMAgentConfiguration();
    private final List<DRMCallbackListener> listeners = new CopyOnWriteArrayList<DRMCallbackListener>();
    /**
     * Holds one content per URI and is guarded by the agent's lock.
     */
    private final Map<URI, DRMContentImpl> contents = new HashMap<URI, DRMContentImpl>();
    private BroadcastReceiver hdmiReceiver;
    private final DownloadManagerImpl downloadManager = new DownloadManagerImpl();
    /**
     * Written by the HDMI receiver, so it is volatile for readers on other threads.
     */
    volatile boolean hdmiConnected;

    public DRMAgentImpl(Context context, boolean licensed) {
        // Keeps the application context rather than the caller's, so the agent does not hold on to
        // a short-lived component.
        this.context = context.getApplicationContext();
        this.licensed = licensed;
        // The last agent created replaces any earlier one here.
        AgentUtils.agent = this;
    }

    private void checkLicensed() {
        if (!licensed) {
            throw new DRMAgentException("The agent licence was refused", DRMError.GENERAL_DRM_ERROR);
        }
    }

    /**
     * Opens an HLS content, or hands back the one already opened for the URI.
     */
    @Override
    public synchronized DRMContent getDRMContent(URI contentUri, DRMContentFormat format, DRMScheme scheme) {
        checkLicensed();
        if (format != DRMContentFormat.HTTP_LIVE_STREAMING) {
            throw new DRMAgentException("Format not supported: " + format, DRMError.NOT_SUPPORTED);
        }
        // A URI that is already open is returned as it is, and the scheme passed in this call is
        // then ignored.
        DRMContentImpl content = contents.get(contentUri);
        if (content == null) {
            // Each content gets its own configuration object, built from the agent's current one.
            content = new DRMContentImpl(contentUri, scheme, new DRMAgentConfiguration(configuration));
            try {
                content.open();
            } catch (DRMAgentException e) {
                // A content that fails to open is released and never put in the map, so a later
                // call tries again.
                content.release();
                throw e;
            } catch (Exception e) {
                content.release();
                // Any other failure is wrapped with IO_ERROR, keeping the original exception as
                // the cause.
                throw new DRMAgentException("Could not open " + contentUri + ": " + e.getMessage(),
                        DRMError.IO_ERROR, e);
            }
            contents.put(contentUri, content);
        }
        return content;
    }

    @Override
    public boolean acquireLicense(AcquireLicenseRequest request) {
        checkLicensed();
        return DRMAgentNativeBridge.nativeAcquireLicense(request.getCustomData());
    }

    @Override
    public synchronized DRMAgentConfiguration getDRMAgentConfiguration() {
        return new DRMAgentConfiguration(configuration);
    }

    @Override
    public synchronized void setDRMAgentConfiguration(DRMAgentConfiguration configuration) {
        this.configuration = new DRMAgentConfiguration(configuration);
        // The same helper serves as both the listener and the URL rewriter.
        AgentUtils.listener = configuration.getHttpConnectionHelper();
        AgentUtils.urlRewriter = configuration.getHttpConnectionHelper();
        // Converts milliseconds to whole seconds, at least 1: 2500 gives 2, and 500 gives 0 and so
        // 1. Only clients created afterwards use the new value.
        AgentUtils.readTimeoutSeconds = Math.max(1, configuration.getHttpConnectionDataTimeout() / 1000);
    }

    @Override
    public void addDRMCallbackListener(DRMCallbackListener listener) {
        listeners.add(listener);
    }

    public List<DRMCallbackListener> getDRMCallbackListeners() {
        // Returns the live list; because it is copy-on-write, iterating it sees a snapshot.
        return listeners;
    }

    /**
     * Hands a fetched media descriptor to each listener in turn.
     *
     * @return the text as the last listener gave it back (a null answer keeps the text)
     */
    public String mediaDescriptorReceived(String descriptor, URI contentUri) {
        for (DRMCallbackListener listener : listeners) {
            // Each listener sees the text as edited by the ones before it. Example: if A returns
            // null and B returns x, then x is returned.
            String edited = listener.mediaDescriptorReceived(descriptor, contentUri);
            if (edited != null) {
                descriptor = edited;
            }
        }
        return descriptor;
    }

    /**
     * @return the platform the agent runs on: OS name, version and architecture
     */
    public Map<String, String> getDeviceProperties() {
        Map<String, String> properties = new LinkedHashMap<String, String>();
        for (String key : new String[] {"os.name", "os.version", "os.arch"}) {
            properties.put(key, System.getProperty(key));
        }
        return properties;
    }

    @Override
    public synchronized void addHDMIBroadcastReceiver(Context context) {
        // Registers only once; a second call does nothing until the receiver is removed.
        if (hdmiReceiver != null) {
            return;
        }
        hdmiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // Reads the plug intent's state extra, and a missing extra counts as not
                // connected.
                hdmiConnected = intent.getBooleanExtra("state", false);
                Log.d(TAG, "HDMI connected: " + hdmiConnected);
            }
        };
        context.registerReceiver(hdmiReceiver, new IntentFilter(ACTION_HDMI_PLUGGED));
    }

    @Override
    public synchronized void removeHDMIBroadcastReceiver(Context context) {
        if (hdmiReceiver != null) {
            context.unregisterReceiver(hdmiReceiver);
            // Cleared so that a later add registers the receiver again.
            hdmiReceiver = null;
        }
    }

    public synchronized void release() {
        downloadManager.shutdown();
        for (DRMContentImpl content : contents.values()) {
            content.release();
        }
        contents.clear();
        // Listeners are dropped so that no further callbacks reach the application.
        listeners.clear();
        // Clears the shared reference only if a newer agent has not replaced it.
        if (AgentUtils.agent == this) {
            AgentUtils.agent = null;
        }
    }

    @Override
    public DownloadManagerImpl getDownloadManager() {
        return downloadManager;
    }
}
