/*
 * Appends the URL to the caller's message and takes its error code from the caller, so the
 * reported code can differ from one call site to another.
 */
package com.obmelia.drmagent.v2.internal.exception;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

/**
 * An HTTP answer the agent does not handle.
 */
public class UnexpectedResponseException extends DRMAgentException {

    private static final long serialVersionUID = 1L;

    public UnexpectedResponseException(URL url, int statusCode, String message, DRMError error) {
        super(message + ": " + url, error);
    }
}
