/*
 * Error for a failed webhook check, always status 400, carrying a reason string.
 */
package com.ixrira.exception;

/** Thrown when webhook verification fails. */
public class IxriRaWebhookVerificationException extends IxriRaException {

    private final String reason;

    public IxriRaWebhookVerificationException(String message, String reason) {
        super(message, 400, "webhook_verification_error", null);
        // A null reason becomes "webhook_verification_error", so getReason never returns null.
        this.reason = reason != null ? reason : "webhook_verification_error";
    }

    public IxriRaWebhookVerificationException(String message, String reason, Throwable cause) {
        // The cause is stored both as the raw response and as the exception cause.
        super(message, 400, "webhook_verification_error", cause, cause);
        this.reason = reason != null ? reason : "webhook_verification_error";
    }

    public String getReason() {
        return reason;
    }
}
