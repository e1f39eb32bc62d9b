/*
 * Defines the error codes: a general one, state and support errors, IO and HTTP failures, cache
 * failures and parse errors.
 */
package com.obmelia.drmagent.v2;

/**
 * Errors reported by the agent, in exceptions and to {@link DRMCallbackListener#errorReceived}.
 */
public enum DRMError {
    GENERAL_DRM_ERROR,
    INVALID_STATE,
    NOT_SUPPORTED,
    IO_ERROR,
    IO_FILE_CREATION_FAILED,
    IO_NETWORK_ERROR,
    IO_HTTP_ERROR,
    IO_HTTP_ERROR_NOT_FOUND,
    IO_HTTP_OFFLINE_MODE_ERROR,
    IO_HTTP_READ_ERROR,
    CACHE_CONSISTENCY_ERROR,
    CACHE_CONTENT_RETRIEVAL_ERROR,
    MEDIA_DESCRIPTOR_PARSE_ERROR,
    UNEXPECTED_CONTENT_ERROR
}
