/*
 * Tests that IxriRaAmount.validateXafAmount accepts only whole positive XAF amounts and returns
 * them as long, and that webhook checks report each failure as the reason on
 * IxriRaWebhookVerificationException. Signatures come from WebhookVerifier.computeSignature. The
 * seven-argument verifySignature and constructEvent take a fixed now and a 300-second tolerance,
 * so the time check does not depend on the clock. The five-argument form is used only where the
 * check fails before time matters.
 */
package com.ixrira;

import com.ixrira.exception.IxriRaValidationException;
import com.ixrira.exception.IxriRaWebhookVerificationException;
import com.ixrira.webhook.WebhookVerifier;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The XAF amount rules and the webhook verification error codes. */
class AmountAndWebhookRulesTest {

    @Test
    void amountsMustBeWholePositiveXafWithinLongRange() {
        // Booleans, characters, fractional numbers, and even a whole-valued float or BigDecimal
        // are refused, as are zero, empty or non-numeric text, and a BigInteger of 2 to the 64,
        // which is beyond long.
        for (Object bad : Arrays.asList(null, true, 1.5, 2.0f, new BigDecimal("10"), 0, "", "12.5", "abc",
                BigInteger.TWO.pow(64), 'c')) {
            assertThrows(IxriRaValidationException.class, () -> IxriRaAmount.validateXafAmount(bad), String.valueOf(bad));
        }
        // The two-argument form also checks the currency: EUR is refused, and so is a null
        // currency.
        assertThrows(IxriRaValidationException.class, () -> IxriRaAmount.validateXafAmount(100, "EUR"));
        assertThrows(IxriRaValidationException.class, () -> IxriRaAmount.validateXafAmount(100, null));

        assertEquals(5L, IxriRaAmount.validateXafAmount(5));
        assertEquals(6L, IxriRaAmount.validateXafAmount((short) 6));
        assertEquals(7L, IxriRaAmount.validateXafAmount((byte) 7));
        // byte, short and int widen to long, and the top of the range is inclusive, so exactly
        // Long.MAX_VALUE passes.
        assertEquals(Long.MAX_VALUE, IxriRaAmount.validateXafAmount(BigInteger.valueOf(Long.MAX_VALUE)));
        // Text amounts and currencies are trimmed, a leading plus is accepted, and the currency is
        // matched ignoring case.
        assertEquals(500L, IxriRaAmount.validateXafAmount(" +500 ", " xaf "));
    }

    private static final String SECRET = "whsec_test_1";
    private static final String BODY = "{\"id\":\"evt_1\",\"type\":\"payment.captured\"}";
    private static final long NOW = 1_800_000_000L;
    private static final String TS = Long.toString(NOW);

    /**
     * Checks the reason code, not the message, because the reason is what tells one failure from
     * another.
     */
    private static void assertReason(String reason, Executable call) {
        assertEquals(reason, assertThrows(IxriRaWebhookVerificationException.class, call).getReason());
    }

    @Test
    void webhookFailuresCarryTheirReason() {
        String good = WebhookVerifier.computeSignature(SECRET, TS, "evt_1", BODY);
        assertReason("empty_secret", () -> WebhookVerifier.verifySignature(List.of(" "), good, TS, "evt_1", BODY, 300, NOW));
        assertReason("missing_signature_header", () -> WebhookVerifier.verifySignature(SECRET, " ", TS, "evt_1", BODY));
        assertReason("malformed_signature_header",
                () -> WebhookVerifier.verifySignature(SECRET, "v1=abc", TS, "evt_1", BODY, 300, NOW));
        assertReason("missing_timestamp", () -> WebhookVerifier.verifySignature(SECRET, good, null, "evt_1", BODY));
        assertReason("invalid_timestamp_format",
                () -> WebhookVerifier.verifySignature(SECRET, good, "yesterday", "evt_1", BODY));
        // One second past the tolerance: 1,800,000,301 minus 1,800,000,000 is 301, which is over
        // 300.
        assertReason("timestamp_out_of_tolerance",
                () -> WebhookVerifier.verifySignature(SECRET, good, TS, "evt_1", BODY, 300, NOW + 301));
        assertReason("signature_mismatch",
                () -> WebhookVerifier.verifySignature("whsec_test_other", good, TS, "evt_1", BODY, 300, NOW));
        assertReason("signature_mismatch", () -> IxriRaWebhook.constructEvent(List.of("whsec_test_other"), good, TS,
                "evt_1", BODY, IxriRaWebhook.DEFAULT_TOLERANCE_SECONDS, NOW));
    }

    @Test
    void webhookAcceptsOneGoodSecretAmongSeveralAndMillisecondTimestamps() {
        String good = WebhookVerifier.computeSignature(SECRET, TS, "evt_1", BODY);
        // Upper-casing the hex while restoring the v1= prefix shows that the digest is compared
        // ignoring case. Only the second secret in the list matches, and that is enough.
        assertTrue(WebhookVerifier.verifySignature(List.of("whsec_test_old", SECRET), good.toUpperCase().replace("V1=", "v1="),
                TS, "evt_1", BODY, 300, NOW));
        String millis = TS + "000";
        String signedInMillis = WebhookVerifier.computeSignature(SECRET, millis, "evt_1", BODY);
        // The timestamp travels inside the header as t= and the separate argument is null. A
        // 13-digit value is read as milliseconds, so it counts as NOW seconds, and NOW + 300 lies
        // exactly at the inclusive limit.
        assertTrue(WebhookVerifier.verifySignature(SECRET, "t=" + millis + "," + signedInMillis, null, "evt_1", BODY,
                300, NOW + 300));
    }

    @Test
    void webhookBodyMustBeAJsonObjectOnceTheSignatureMatches() {
        // Each body is signed correctly, so the failure can only come from parsing: the payload
        // must be a single JSON object. That rules out text after the object and rules out a
        // top-level array.
        for (String body : List.of("{not json", "[1,2]", "{\"a\":1} trailing")) {
            String signature = WebhookVerifier.computeSignature(SECRET, TS, "evt_1", body);
            assertReason("invalid_json_payload", () -> IxriRaWebhook.constructEvent(List.of(SECRET), signature, TS,
                    "evt_1", body, 300, NOW));
        }
    }
}
