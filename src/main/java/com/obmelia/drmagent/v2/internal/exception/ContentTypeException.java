/*
 * Builds its message from the URL, the content type and only the size of the body, never its
 * bytes, counting a null body as 0 bytes, and reports it as UNEXPECTED_CONTENT_ERROR.
 */
package com.obmelia.drmagent.v2.internal.exception;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

/**
 * A response whose content type the request does not accept.
 */
public class ContentTypeException extends DRMAgentException {

    private static final long serialVersionUID = 1L;

    public ContentTypeException(URL url, String contentType, byte[] body) {
        super("Unexpected content type " + contentType + " (" + (body == null ? 0 : body.length)
                + " byte(s)) from " + url, DRMError.UNEXPECTED_CONTENT_ERROR);
    }
}
