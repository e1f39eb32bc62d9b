/*
 * Puts the status code and URL in the message and reports the general IO_HTTP_ERROR, so a 5xx
 * answer is told apart only by this type or its text.
 */
package com.obmelia.drmagent.v2.internal.exception;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

/**
 * An HTTP 5xx answer.
 */
public class ServerErrorException extends DRMAgentException {

    private static final long serialVersionUID = 1L;

    public ServerErrorException(URL url, int statusCode) {
        super("Server error " + statusCode + ": " + url, DRMError.IO_HTTP_ERROR);
    }
}
