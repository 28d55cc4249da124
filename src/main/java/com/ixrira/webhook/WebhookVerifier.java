/*
 * Verifies signed webhook deliveries by recomputing an HMAC-SHA-256 over a timestamp, event id and
 * raw body and matching it against the digest carried in the signature header. Every verifying
 * overload funnels into the multi-secret verifySignature, which validates its inputs, parses the
 * header, settles on one timestamp, checks freshness and then tries each secret in turn, reporting
 * every failure as an exception with a short code. A successful check returns true, so callers get
 * either true or an exception. constructEvent runs that full check before it parses any JSON, so a
 * WebhookEvent is only built from a body whose signature matched.
 */
package com.ixrira.webhook;

import com.ixrira.exception.IxriRaWebhookVerificationException;
import com.ixrira.json.IxriRaJson;
import com.ixrira.model.WebhookEvent;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * IxriRa webhook signature verifier.
 *
 * <p>The signature digest is a fixed-length 64-character hexadecimal
 * HMAC-SHA-256 and the preimage uses the period-separated shape:
 * <pre>  signed_payload = "&lt;timestamp&gt;.&lt;event_id&gt;.&lt;raw_body&gt;"</pre>
 *
 * <p>Header parsing accepts:
 * <ul>
 *   <li>{@code "v1=&lt;64-hex&gt;"} — bare-digest shape</li>
 *   <li>{@code "t=&lt;ts&gt;,v1=&lt;64-hex&gt;"} — timestamp plus digest</li>
 *   <li>(fallback) 64-char hex alone, when timestamp is passed
 *       out-of-band</li>
 * </ul>
 *
 * <p>Comparisons use {@link MessageDigest#isEqual(byte[], byte[])} —
 * constant-time over the full buffer length.
 */
public final class WebhookVerifier {

    /**
     * Default freshness window: ±5 minutes between the timestamp signed
     * by the sender and {@code now} on the receiver. A signature older
     * than this fails with {@link IxriRaWebhookVerificationException}
     * carrying the code {@code timestamp_out_of_tolerance}.
     */
    public static final long DEFAULT_TOLERANCE_SECONDS = 300;

    /**
     * Build the exact UTF-8 preimage signed by IxriRa:
     * {@code "<timestamp>.<event_id>.<raw_body>"}.
     */
    public static String formatPayload(String timestamp, String eventId, String payload) {
        // Null parts become empty strings rather than "null", so a null event id with timestamp
        // "123" and body "{}" yields "123..{}"; both the signing and verifying paths build the
        // preimage here, which keeps them byte-for-byte aligned.
        String ts = timestamp != null ? timestamp : "";
        String id = eventId != null ? eventId : "";
        String body = payload != null ? payload : "";
        return ts + "." + id + "." + body;
    }

    /**
     * Compute the {@code v1=&lt;hex&gt;} signature for a payload — useful
     * in tests and reference implementations.
     *
     * @throws IxriRaWebhookVerificationException
     *         with code {@code empty_secret} when {@code secret} is
     *         {@code null}, blank, or whitespace-only.
     */
    public static String computeSignature(String secret, String timestamp, String eventId, String payload) {
        // isBlank also catches whitespace-only secrets, which would otherwise trim down to an
        // empty HMAC key.
        if (secret == null || secret.isBlank()) {
            throw new IxriRaWebhookVerificationException(
                "Webhook secret is empty or missing.",
                "empty_secret"
            );
        }
        String signedPayload = formatPayload(timestamp, eventId, payload);
        // The secret is trimmed exactly as verifySignature trims its candidates, so a secret with
        // stray surrounding spaces still produces a signature that verifies.
        return "v1=" + hmacSha256Hex(secret.trim(), signedPayload);
    }

    /** Convenience overload — {@code timestamp} as {@code long}; formatted via {@link Long#toString(long)}. */
    public static String computeSignature(String secret, long timestamp, String eventId, String payload) {
        // Long.toString gives plain decimal digits, which parseTimestampSeconds later reads back
        // as seconds, or as milliseconds when there are 13 digits.
        return computeSignature(secret, Long.toString(timestamp), eventId, payload);
    }

    /**
     * Single-secret convenience using {@link #DEFAULT_TOLERANCE_SECONDS}
     * and the system clock.
     */
    public static boolean verifySignature(
        String secret,
        String signatureHeader,
        String timestamp,
        String eventId,
        String payload
    ) {
        // A null secret becomes an empty list, so the overload throws empty_secret instead of a
        // NullPointerException from List.of.
        return verifySignature(
            secret != null ? List.of(secret) : List.of(),
            signatureHeader,
            timestamp,
            eventId,
            payload,
            DEFAULT_TOLERANCE_SECONDS,
            /*now*/ null
        );
    }

    /** Single-secret overload with explicit tolerance and clock pin. */
    public static boolean verifySignature(
        String secret,
        String signatureHeader,
        String timestamp,
        String eventId,
        String payload,
        long toleranceSeconds,
        Long nowEpochSeconds
    ) {
        // A null nowEpochSeconds means the system clock is used; a fixed value lets tests replay
        // old deliveries deterministically.
        return verifySignature(
            secret != null ? List.of(secret) : List.of(),
            signatureHeader,
            timestamp,
            eventId,
            payload,
            toleranceSeconds,
            nowEpochSeconds
        );
    }

    /**
     * Multi-secret constant-time verification.
     *
     * <ol>
     *   <li>Reject blank / missing secret list → {@code empty_secret}.</li>
     *   <li>Reject blank / missing header → {@code missing_signature_header}.</li>
     *   <li>Resolve timestamp ({@code timestamp} param wins; fall back to
     *       the header's {@code t=} value).</li>
     *   <li>Reject out-of-window timestamps →
     *       {@code timestamp_out_of_tolerance}.</li>
     *   <li>Require a 64-char hex digest in the header → otherwise
     *       {@code malformed_signature_header}.</li>
     *   <li>Compare each candidate secret against the digest in
     *       constant time; first match returns {@code true}; if no
     *       candidate matches, throw {@code signature_mismatch}.</li>
     * </ol>
     */
    public static boolean verifySignature(
        Collection<String> secrets,
        String signatureHeader,
        String timestamp,
        String eventId,
        String payload,
        long toleranceSeconds,
        Long nowEpochSeconds
    ) {
        // Materialise candidate secrets, dropping nulls / blanks.
        List<String> candidates = new ArrayList<>();
        // A null collection and a collection of only null or blank entries both end up with no
        // candidates and fail below with empty_secret.
        if (secrets != null) {
            for (String s : secrets) {
                if (s != null && !s.isBlank()) {
                    candidates.add(s.trim());
                }
            }
        }
        if (candidates.isEmpty()) {
            throw new IxriRaWebhookVerificationException(
                "Webhook secret is empty or missing.",
                "empty_secret"
            );
        }
        if (signatureHeader == null || signatureHeader.isBlank()) {
            throw new IxriRaWebhookVerificationException(
                "Missing X-IxriRa-Signature header.",
                "missing_signature_header"
            );
        }

        // The header is parsed before the timestamp is chosen because its t= value is the fallback
        // when no timestamp argument is supplied.
        ParsedHeader parsed = parseSignatureHeader(signatureHeader);
        // An explicit timestamp argument always overrides the header's t= value, and that chosen
        // value is also the one placed into the signed preimage.
        String effectiveTimestamp = (timestamp != null && !timestamp.isBlank())
            ? timestamp.trim()
            : parsed.timestamp;
        String id = eventId != null ? eventId : "";
        String body = payload != null ? payload : "";

        // This case is reached, for example, with a bare "v1=<hex>" header and no timestamp
        // argument, since that header shape carries no t= part.
        if (effectiveTimestamp == null || effectiveTimestamp.isBlank()) {
            throw new IxriRaWebhookVerificationException(
                "Missing timestamp for webhook verification (neither in header nor signature string).",
                "missing_timestamp"
            );
        }

        // Parsing may itself throw invalid_timestamp_format, so a malformed timestamp is reported
        // before any freshness or signature check.
        long parsedTs = parseTimestampSeconds(effectiveTimestamp);
        long now = nowEpochSeconds != null ? nowEpochSeconds : Instant.now().getEpochSecond();
        // The window is symmetric and inclusive: with now 1000 and tolerance 300, timestamps 700
        // through 1300 pass while 699 fails, so future-dated timestamps are bounded too.
        if (Math.abs(now - parsedTs) > toleranceSeconds) {
            throw new IxriRaWebhookVerificationException(
                "Webhook timestamp (" + parsedTs + ") is outside the tolerance window of "
                    + toleranceSeconds + " seconds (current: " + now + ").",
                "timestamp_out_of_tolerance"
            );
        }

        // Strict shape: header digest MUST be a 64-char hex SHA256.
        if (parsed.digestHex == null) {
            // Freshness is checked before the digest shape, so a stale delivery with a malformed
            // header reports timestamp_out_of_tolerance.
            throw new IxriRaWebhookVerificationException(
                "Malformed signature header. Expected 64-character hexadecimal SHA256 digest.",
                "malformed_signature_header"
            );
        }

        // The preimage uses the trimmed effective timestamp string exactly as received, not the
        // parsed seconds, so a millisecond or ISO-8601 timestamp is signed in that same text form.
        String signedPayload = formatPayload(effectiveTimestamp, id, body);
        byte[] gotBytes = parsed.digestHex.getBytes(StandardCharsets.UTF_8);
        boolean matched = false;
        for (String secret : candidates) {
            String expectedHex = hmacSha256Hex(secret, signedPayload);
            // Both sides are lowercase hex: the header digest is lowercased during parsing and
            // hmacSha256Hex emits lowercase, so an uppercase header digest still matches.
            byte[] expectedBytes = expectedHex.toLowerCase().getBytes(StandardCharsets.UTF_8);
            // Short-circuit on the first match; constant-time per secret.
            if (MessageDigest.isEqual(expectedBytes, gotBytes)) {
                matched = true;
                break;
            }
        }
        // The matched flag lets the loop try every candidate secret before failing, so during a
        // secret rotation either the old or the new secret is accepted.
        if (!matched) {
            throw new IxriRaWebhookVerificationException(
                "Signature mismatch. The webhook payload may have been tampered with or signed with an incorrect secret.",
                "signature_mismatch"
            );
        }
        return true;
    }

    /** Byte-payload convenience. */
    public static boolean verifySignature(
        String secret,
        String signatureHeader,
        String timestamp,
        String eventId,
        byte[] rawBody
    ) {
        // The bytes are decoded as UTF-8 and hmacSha256Hex encodes them back to UTF-8 before
        // signing; a null array is treated as an empty body.
        String body = rawBody != null ? new String(rawBody, StandardCharsets.UTF_8) : "";
        return verifySignature(secret, signatureHeader, timestamp, eventId, body);
    }

    /**
     * Verify the signature and return the typed {@link WebhookEvent}
     * for a single candidate secret.
     */
    public static WebhookEvent constructEvent(
        String secret,
        String signatureHeader,
        String timestamp,
        String eventId,
        String payload
    ) {
        return constructEvent(
            secret != null ? List.of(secret) : List.of(),
            signatureHeader,
            timestamp,
            eventId,
            payload,
            DEFAULT_TOLERANCE_SECONDS,
            null
        );
    }

    /**
     * Verify the signature and return the typed {@link WebhookEvent}
     * for a list of candidate secrets.
     */
    public static WebhookEvent constructEvent(
        Collection<String> secrets,
        String signatureHeader,
        String timestamp,
        String eventId,
        String payload,
        long toleranceSeconds,
        Long nowEpochSeconds
    ) {
        // Its boolean result is ignored because a failed verification always throws, so reaching
        // the next line means the signature matched.
        verifySignature(secrets, signatureHeader, timestamp, eventId, payload, toleranceSeconds, nowEpochSeconds);
        String body = payload != null ? payload : "";
        try {
            // A valid JSON array or scalar still fails here, because only a JSON object can back a
            // WebhookEvent.
            Object parsed = IxriRaJson.parse(body);
            if (!(parsed instanceof Map<?, ?>)) {
                throw new IxriRaWebhookVerificationException(
                    "Webhook JSON payload must be a JSON object.",
                    "invalid_json_payload"
                );
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> data = (Map<String, Object>) parsed;
            return new WebhookEvent(data);
        } catch (IxriRaWebhookVerificationException ex) {
            // Rethrown unchanged so the invalid_json_payload error from the type check is not
            // wrapped a second time by the generic handler below.
            throw ex;
        } catch (Exception ex) {
            throw new IxriRaWebhookVerificationException(
                "Failed to parse webhook JSON payload: " + ex.getMessage(),
                "invalid_json_payload",
                ex
            );
        }
    }

    // --- internal: header parsing ---

    private record ParsedHeader(String timestamp, String digestHex) {}

    /**
     * Anchored on both ends so only exactly 64 hex characters qualify, the length of a hex-encoded
     * 32-byte SHA-256 output.
     */
    private static final Pattern HEX64_PATTERN = Pattern.compile("^[0-9a-fA-F]{64}$");

    private static ParsedHeader parseSignatureHeader(String header) {
        String trimmed = header.trim();
        // "v1=<hex>"
        if (trimmed.startsWith("v1=")) {
            // A digest of the wrong length or with non-hex characters leaves digest null, which
            // verifySignature reports as malformed_signature_header.
            String candidate = trimmed.substring(3).trim();
            String digest = HEX64_PATTERN.matcher(candidate).matches() ? candidate.toLowerCase() : null;
            return new ParsedHeader(null, digest);
        }
        String ts = null;
        String digest = null;
        // Parts are read in order, so if t= or a valid v1= appears twice the later one wins; parts
        // with other prefixes are ignored.
        for (String part : trimmed.split(",")) {
            String p = part.trim();
            if (p.startsWith("t=")) {
                ts = p.substring(2).trim();
            } else if (p.startsWith("v1=")) {
                String hex = p.substring(3).trim();
                if (HEX64_PATTERN.matcher(hex).matches()) {
                    digest = hex.toLowerCase();
                }
            }
        }
        // Fallback — bare 64-char hex when timestamp came out-of-band.
        if (digest == null && HEX64_PATTERN.matcher(trimmed).matches()) {
            digest = trimmed.toLowerCase();
        }
        return new ParsedHeader(ts, digest);
    }

    private static long parseTimestampSeconds(String value) {
        String trimmed = value.trim();
        // Only plain digit strings take this path; signs, decimals and other text go to
        // Instant.parse.
        if (trimmed.matches("^\\d+$")) {
            try {
                // NumberFormatException is still possible here when the digits overflow a long,
                // for example a 20-digit value.
                long n = Long.parseLong(trimmed, 10);
                // 13-digit values are treated as milliseconds.
                return trimmed.length() == 13 ? n / 1000L : n;
            } catch (NumberFormatException ex) {
                throw new IxriRaWebhookVerificationException(
                    "Invalid timestamp format: '" + value + "'",
                    "invalid_timestamp_format",
                    ex
                );
            }
        }
        try {
            // Accepts ISO-8601 instant text ending in Z, such as "2000-01-01T00:00:00Z";
            // fractional seconds are dropped by getEpochSecond.
            Instant parsed = Instant.parse(trimmed);
            return parsed.getEpochSecond();
        } catch (Exception ex) {
            throw new IxriRaWebhookVerificationException(
                "Invalid timestamp format: '" + value + "'",
                "invalid_timestamp_format",
                ex
            );
        }
    }

    private static String hmacSha256Hex(String key, String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] digest = mac.doFinal(message.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // For a byte argument %02x prints the unsigned value, so a negative byte such as
                // -1 becomes "ff", and 32 digest bytes give 64 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception ex) {
            // Any failure here, including the algorithm lookup or key initialisation, surfaces as
            // IllegalStateException rather than a verification exception with a code.
            throw new IllegalStateException("HmacSHA256 unavailable in JVM", ex);
        }
    }
}
