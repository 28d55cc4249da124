/*
 * Error for a conflicting request, fixed to status 409 and error code "conflict_error".
 */
package com.ixrira.exception;

/** Request conflict (HTTP 409). */
public class IxriRaConflictException extends IxriRaException {

    public IxriRaConflictException(String message) {
        this(message, null);
    }

    public IxriRaConflictException(String message, Object rawResponse) {
        super(message, 409, "conflict_error", rawResponse);
    }
}
