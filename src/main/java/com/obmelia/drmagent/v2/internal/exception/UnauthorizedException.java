/*
 * Puts the URL in the message with the general IO_HTTP_ERROR code, so a 401 differs from other
 * HTTP failures only by this type and its message.
 */
package com.obmelia.drmagent.v2.internal.exception;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

/**
 * HTTP 401 Unauthorized.
 */
public class UnauthorizedException extends DRMAgentException {

    private static final long serialVersionUID = 1L;

    public UnauthorizedException(URL url) {
        super("Unauthorized: " + url, DRMError.IO_HTTP_ERROR);
    }
}
