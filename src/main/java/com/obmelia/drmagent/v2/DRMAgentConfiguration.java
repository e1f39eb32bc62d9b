/*
 * A mutable holder of settings: a data timeout that defaults to 30000 ms, a headless HLS flag that
 * starts false, and an optional HTTP connection helper. The copy constructor copies all three
 * fields and shares the helper object rather than duplicating it.
 */
package com.obmelia.drmagent.v2;

/**
 * Settings of the agent, read with {@link DRMAgent#getDRMAgentConfiguration()} and applied with
 * {@link DRMAgent#setDRMAgentConfiguration(DRMAgentConfiguration)}.
 */
public class DRMAgentConfiguration {

    private int httpConnectionDataTimeout = 30000;
    private boolean useHeadlessHLS;
    private HTTPConnectionHelper httpConnectionHelper;

    public DRMAgentConfiguration() {
    }

    /**
     * A null other throws NullPointerException. Changes made through the shared helper show in
     * both copies.
     */
    public DRMAgentConfiguration(DRMAgentConfiguration other) {
        this.httpConnectionDataTimeout = other.httpConnectionDataTimeout;
        this.useHeadlessHLS = other.useHeadlessHLS;
        this.httpConnectionHelper = other.httpConnectionHelper;
    }

    /**
     * @return how long, in milliseconds, a connection may wait for data
     */
    public int getHttpConnectionDataTimeout() {
        return httpConnectionDataTimeout;
    }

    public void setHttpConnectionDataTimeout(int milliseconds) {
        // The value is stored as given, with no range check.
        this.httpConnectionDataTimeout = milliseconds;
    }

    /**
     * @return true when HLS content is served to a separate player through the agent's loopback
     *         proxy
     */
    public boolean isUseHeadlessHLS() {
        return useHeadlessHLS;
    }

    public void setUseHeadlessHLS(boolean useHeadlessHLS) {
        this.useHeadlessHLS = useHeadlessHLS;
    }

    public HTTPConnectionHelper getHttpConnectionHelper() {
        return httpConnectionHelper;
    }

    /**
     * @param httpConnectionHelper the application's hooks into the agent's HTTP requests, or null
     */
    public void setHttpConnectionHelper(HTTPConnectionHelper httpConnectionHelper) {
        this.httpConnectionHelper = httpConnectionHelper;
    }
}
