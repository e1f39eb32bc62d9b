/*
 * An unchecked exception that carries a DRMError along with its message, and optionally a cause.
 */
package com.obmelia.drmagent.v2;

/**
 * Thrown by the agent; unchecked, and carries the {@link DRMError} that caused it.
 */
public class DRMAgentException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Fixed when the exception is built and read back with getDRMError.
     */
    private final DRMError drmError;

    public DRMAgentException(String message, DRMError drmError) {
        super(message);
        this.drmError = drmError;
    }

    public DRMAgentException(String message, DRMError drmError, Throwable cause) {
        super(message, cause);
        this.drmError = drmError;
    }

    public DRMError getDRMError() {
        return drmError;
    }
}
