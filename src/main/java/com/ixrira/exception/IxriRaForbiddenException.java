/*
 * Error for a forbidden request, fixed to status 403 and error code "forbidden_error".
 */
package com.ixrira.exception;

/** Forbidden request (HTTP 403). */
public class IxriRaForbiddenException extends IxriRaException {

    public IxriRaForbiddenException(String message) {
        this(message, null);
    }

    public IxriRaForbiddenException(String message, Object rawResponse) {
        super(message, 403, "forbidden_error", rawResponse);
    }
}
