/*
 * Static entry point for webhook handling that forwards every call unchanged to WebhookVerifier.
 * It adds no logic of its own, so its behaviour, such as how the signature header is parsed, how
 * timestamps are checked against the tolerance and how the event is built, is that of the
 * verifier. Overloads cover payload formatting, signature computation, checking one secret or a
 * collection, and building a WebhookEvent. The class cannot be instantiated.
 */
package com.ixrira;

import com.ixrira.model.WebhookEvent;
import com.ixrira.webhook.WebhookVerifier;

import java.util.Collection;

/** Facade over {@link WebhookVerifier}. */
public final class IxriRaWebhook {

    /**
     * Five minutes in seconds, exposed for callers to pass as toleranceSeconds; the overloads in
     * this class never read it themselves.
     */
    public static final long DEFAULT_TOLERANCE_SECONDS = WebhookVerifier.DEFAULT_TOLERANCE_SECONDS;

    private IxriRaWebhook() {}

    public static String formatPayload(String timestamp, String eventId, String payload) {
        return WebhookVerifier.formatPayload(timestamp, eventId, payload);
    }

    public static String computeSignature(String secret, String timestamp, String eventId, String payload) {
        return WebhookVerifier.computeSignature(secret, timestamp, eventId, payload);
    }

    /**
     * Takes the timestamp as epoch seconds instead of text.
     */
    public static String computeSignature(String secret, long timestampSeconds, String eventId, String payload) {
        return WebhookVerifier.computeSignature(secret, timestampSeconds, eventId, payload);
    }

    /**
     * Passes no tolerance or clock, leaving both to whatever the matching WebhookVerifier overload
     * uses.
     */
    public static boolean verifySignature(
            String secret, String signatureHeader, String timestamp, String eventId, String payload) {
        return WebhookVerifier.verifySignature(secret, signatureHeader, timestamp, eventId, payload);
    }

    /**
     * nowSeconds is a boxed Long, so callers may pass null and let WebhookVerifier decide the
     * current time; a fixed value makes checks repeatable in tests.
     */
    public static boolean verifySignature(
            String secret, String signatureHeader, String timestamp, String eventId, String payload,
            long toleranceSeconds, Long nowSeconds) {
        return WebhookVerifier.verifySignature(secret, signatureHeader, timestamp, eventId, payload,
                toleranceSeconds, nowSeconds);
    }

    /**
     * Takes a collection of secrets instead of one, in the same first position.
     */
    public static boolean verifySignature(
            Collection<String> secrets, String signatureHeader, String timestamp, String eventId, String payload,
            long toleranceSeconds, Long nowSeconds) {
        return WebhookVerifier.verifySignature(secrets, signatureHeader, timestamp, eventId, payload,
                toleranceSeconds, nowSeconds);
    }

    /**
     * Returns a parsed WebhookEvent rather than a boolean; failure handling is whatever
     * WebhookVerifier.constructEvent does.
     */
    public static WebhookEvent constructEvent(
            String secret, String signatureHeader, String timestamp, String eventId, String payload) {
        return WebhookVerifier.constructEvent(secret, signatureHeader, timestamp, eventId, payload);
    }

    public static WebhookEvent constructEvent(
            Collection<String> secrets, String signatureHeader, String timestamp, String eventId, String payload,
            long toleranceSeconds, Long nowSeconds) {
        return WebhookVerifier.constructEvent(secrets, signatureHeader, timestamp, eventId, payload,
                toleranceSeconds, nowSeconds);
    }
}
