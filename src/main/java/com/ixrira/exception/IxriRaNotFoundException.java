/*
 * Error for a missing resource, fixed to status 404 and error code "not_found_error".
 */
package com.ixrira.exception;

/** Resource not found (HTTP 404). */
public class IxriRaNotFoundException extends IxriRaException {

    public IxriRaNotFoundException(String message) {
        this(message, null);
    }

    public IxriRaNotFoundException(String message, Object rawResponse) {
        super(message, 404, "not_found_error", rawResponse);
    }
}
