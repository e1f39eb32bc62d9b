/*
 * Puts the URL in the message and reports IO_HTTP_ERROR_NOT_FOUND rather than the general
 * IO_HTTP_ERROR.
 */
package com.obmelia.drmagent.v2.internal.exception;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

/**
 * HTTP 404 Not Found.
 */
public class NotFoundException extends DRMAgentException {

    private static final long serialVersionUID = 1L;

    public NotFoundException(URL url) {
        super("Not found: " + url, DRMError.IO_HTTP_ERROR_NOT_FOUND);
    }
}
