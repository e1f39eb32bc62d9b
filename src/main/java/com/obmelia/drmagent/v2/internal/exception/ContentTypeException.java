package com.obmelia.drmagent.v2.internal.exception;

import com.obmelia.drmagent.v2.DRMAgentException;
import com.obmelia.drmagent.v2.DRMError;

import java.net.URL;

/**
 * A response whose content type the request does not accept; carries the rejected body.
 */
public class ContentTypeException extends DRMAgentException {

    private static final long serialVersionUID = 1L;

    private final String contentType;
    private final byte[] body;

    public ContentTypeException(URL url, String contentType, byte[] body) {
        super("Unexpected content type " + contentType + " from " + url, DRMError.UNEXPECTED_CONTENT_ERROR);
        this.contentType = contentType;
        this.body = body;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBody() {
        return body;
    }
}
