/*
 * Error for bad input, used both for local argument checks and for server validation replies.
 */
package com.ixrira.exception;

/**
 * Validation failure.
 *
 * <p>Status code defaults to 400.</p>
 */
public class IxriRaValidationException extends IxriRaException {

    public IxriRaValidationException(String message) {
        this(message, 400, null);
    }

    /**
     * Lets a server reply set a status other than 400.
     */
    public IxriRaValidationException(String message, int statusCode, Object rawResponse) {
        super(message, statusCode, "validation_error", rawResponse);
    }

    /**
     * Keeps the exception that caused the error; status is 400 and no raw response is stored.
     */
    public IxriRaValidationException(String message, Throwable cause) {
        super(message, 400, "validation_error", null, cause);
    }
}
