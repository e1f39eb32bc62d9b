package com.obmelia.drmagent.v2;

/**
 * A content opened by the agent.
 */
public interface DRMContent {

    /**
     * @return the scheme found in the content: CLEARTEXT when it carries no key
     */
    DRMScheme getDRMScheme();

    void setHDMIControl(HDMIControl hdmiControl);
}
