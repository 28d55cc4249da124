/*
 * Error for server-side failures; the caller supplies the actual status code.
 */
package com.ixrira.exception;

/** Server-side failure. */
public class IxriRaServerException extends IxriRaException {

    public IxriRaServerException(String message, int statusCode, Object rawResponse) {
        super(message, statusCode, "server_error", rawResponse);
    }
}
