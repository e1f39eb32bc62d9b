/*
 * Lists four kinds of device key material, two private keys and two certificates, used when
 * installing PKI.
 */
package com.obmelia.drmagent.v2;

/**
 * Kinds of device keys and certificates installed with
 * {@link DRMAgent.DRMAgentFactory#installPKI}.
 */
public enum PKIType {
    WMDRMPD_PRIVATE_KEY,
    WMDRMPD_TEMPLATE_CERTIFICATE,
    PLAYREADY_MODEL_PRIVATE_KEY,
    PLAYREADY_MODEL_CERTIFICATE
}
