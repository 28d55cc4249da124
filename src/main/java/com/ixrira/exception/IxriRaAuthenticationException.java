/*
 * Error for a rejected API key or credentials, fixed to status 401 and error code
 * "authentication_error".
 */
package com.ixrira.exception;

/** Authentication failure (HTTP 401). */
public class IxriRaAuthenticationException extends IxriRaException {

    public IxriRaAuthenticationException(String message) {
        this(message, null);
    }

    public IxriRaAuthenticationException(String message, Object rawResponse) {
        super(message, 401, "authentication_error", rawResponse);
    }
}
