/*
 * Base unchecked error for the SDK, carrying an HTTP-style status code, an error code and the raw
 * response. Subclasses fix the status and code for one kind of failure.
 */
package com.ixrira.exception;

import com.ixrira.security.SecretRedactor;

/**
 * Base exception for all IxriRa API errors.
 *
 * <p>The message is always passed through {@link SecretRedactor#redact(String)} before it is
 * stored.</p>
 */
public class IxriRaException extends RuntimeException {

    private final int statusCode;
    private final String errorCode;
    private final Object rawResponse;

    public IxriRaException(String message, int statusCode, String errorCode, Object rawResponse) {
        super(SecretRedactor.redact(message));
        this.statusCode = statusCode;
        // A null error code is replaced by "ixrira_error", so getErrorCode never returns null.
        this.errorCode = errorCode != null ? errorCode : "ixrira_error";
        this.rawResponse = rawResponse;
    }

    /**
     * Same as the four-argument constructor but keeps the underlying cause for stack traces.
     */
    public IxriRaException(String message, int statusCode, String errorCode, Object rawResponse, Throwable cause) {
        super(SecretRedactor.redact(message), cause);
        this.statusCode = statusCode;
        this.errorCode = errorCode != null ? errorCode : "ixrira_error";
        this.rawResponse = rawResponse;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Alias of getStatusCode; both read the same field.
     */
    public int getStatus() {
        return statusCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * May be null, as subclass constructors without a response pass null.
     */
    public Object getRawResponse() {
        return rawResponse;
    }
}
