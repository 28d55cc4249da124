/*
 * Error for failures below HTTP, using status 0 because no response status exists.
 */
package com.ixrira.exception;

/** Transport-level failure (status code 0). */
public class IxriRaNetworkException extends IxriRaException {

    public IxriRaNetworkException(String message, Throwable cause) {
        // The cause is passed both as the raw response and as the exception cause.
        super(message, 0, "network_error", cause, cause);
    }

    public IxriRaNetworkException(String message) {
        super(message, 0, "network_error", null);
    }
}
