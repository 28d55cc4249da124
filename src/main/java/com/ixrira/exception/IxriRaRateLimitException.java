/*
 * Error for throttled requests, fixed to status 429, carrying an optional wait time in seconds.
 */
package com.ixrira.exception;

/** Rate limit exceeded (HTTP 429). */
public class IxriRaRateLimitException extends IxriRaException {

    /**
     * Nullable: null when no wait time was supplied.
     */
    private final Integer retryAfterSeconds;

    public IxriRaRateLimitException(String message, Integer retryAfterSeconds, Object rawResponse) {
        super(message, 429, "rate_limit_error", rawResponse);
        this.retryAfterSeconds = retryAfterSeconds;
    }

    public Integer getRetryAfterSeconds() {
        return retryAfterSeconds;
    }
}
