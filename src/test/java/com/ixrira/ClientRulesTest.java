/*
 * Tests IxriRaClient setup and request handling end to end through a recording transport, so no
 * network is used. It covers key and environment matching, base URL and DNS address checks, ids
 * that could escape their path, and key redaction. It also covers how statuses map to typed
 * exceptions, which calls are retried, and how non-JSON replies come back. Most cases check the
 * recorded call count as well as the thrown type, to prove a refusal happened before anything was
 * sent.
 */
package com.ixrira;

import com.ixrira.exception.IxriRaAuthenticationException;
import com.ixrira.exception.IxriRaConflictException;
import com.ixrira.exception.IxriRaException;
import com.ixrira.exception.IxriRaForbiddenException;
import com.ixrira.exception.IxriRaNetworkException;
import com.ixrira.exception.IxriRaNotFoundException;
import com.ixrira.exception.IxriRaRateLimitException;
import com.ixrira.exception.IxriRaServerException;
import com.ixrira.exception.IxriRaValidationException;
import com.ixrira.http.HttpTransportResponse;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Client setup, base URL and DNS checks, and how HTTP outcomes come back to the caller. */
class ClientRulesTest {

    /**
     * Sandbox client with a cp_test_ key and the given Recorder as transport. Each test adds the
     * option under test before buildClient.
     */
    private static IxriRaConfig.Builder sandbox(Recorder r) {
        return IxriRaClient.builder().apiKey("cp_test_abc123").mockTransport(r);
    }

    @Test
    void setupRefusesKeyEnvironmentMismatchLocalTestingOnLiveAndPlainHttpForLive() {
        Recorder r = Recorder.json("{}");
        assertThrows(IxriRaValidationException.class,
                () -> IxriRaClient.builder().apiKey("cp_live_abc123").mockTransport(r).buildClient());
        assertThrows(IxriRaValidationException.class, () -> sandbox(r).environment("live").buildClient());
        assertThrows(IxriRaValidationException.class, () -> IxriRaClient.builder().apiKey("cp_live_abc123")
                .environment(IxriRaEnvironment.LIVE).allowLocalTesting(true).buildClient());
        assertThrows(IxriRaValidationException.class, () -> IxriRaClient.builder().apiKey("cp_live_abc123")
                .environment(IxriRaEnvironment.LIVE).baseUrl("http://api.ixrira.net").buildClient());
        assertThrows(IxriRaValidationException.class, () -> IxriRaClient.builder().apiKey("  ").buildClient());
        assertEquals("HTTPS://api.ixrira.net", IxriRaClient.builder().apiKey("cp_live_abc123").mockTransport(r)
                .environment(IxriRaEnvironment.LIVE).baseUrl("HTTPS://api.ixrira.net").buildClient().getBaseUrl());
    }

    @Test
    void closedClientSendsNothing() {
        Recorder r = Recorder.json("{}");
        IxriRaClient client = r.client();
        client.close();
        assertThrows(IxriRaValidationException.class, () -> client.wallet().get());
        assertTrue(r.calls.isEmpty());
    }

    @Test
    void secretsStayOutOfToStringAndExceptionMessages() {
        Recorder r = Recorder.status(400, Map.of(),
                "{\"message\":\"key cp_test_abc123 rejected, header Bearer cp_test_abc123\"}");
        IxriRaClient client = r.client();
        assertFalse(client.toString().contains("abc123"));
        assertFalse(IxriRaClient.builder().apiKey("cp_test_abc123").build().toString().contains("abc123"));
        IxriRaException e = assertThrows(IxriRaValidationException.class, () -> client.wallet().get());
        assertFalse(e.getMessage().contains("abc123"), e.getMessage());
        assertTrue(e.getMessage().contains("cp_test_***REDACTED***"), e.getMessage());
    }

    @Test
    void baseUrlRefusesPrivateMetadataObfuscatedAndCredentialedHosts() {
        Recorder r = Recorder.json("{}");
        for (String url : List.of("https://169.254.169.254", "https://metadata.google.internal",
                "https://10.0.0.1", "https://[fe80::1]", "https://0x7f000001", "https://127.1",
                "https://user:pw@api.example.com", "https://api.example.com./", "https://printer.local",
                "https://api.example.com/v1?x=1", "https://api.example.com/a/../b", "ftp://api.example.com",
                "https://[::1%25eth0]", "https://api.example.com:99999")) {
            assertThrows(IxriRaValidationException.class, () -> sandbox(r).baseUrl(url).buildClient(), url);
        }
    }

    @Test
    void plainHttpOnlyForLocalHostsWithLocalTestingInSandbox() {
        Recorder r = Recorder.json("{}");
        assertThrows(IxriRaValidationException.class, () -> sandbox(r).baseUrl("http://localhost:8089").buildClient());
        assertThrows(IxriRaValidationException.class,
                () -> sandbox(r).baseUrl("http://api.example.com").allowLocalTesting(true).buildClient());

        IxriRaClient local = sandbox(r).baseUrl("http://localhost:8089/").allowLocalTesting(true).buildClient();
        local.wallet().get();
        assertEquals("http://localhost:8089/v1/wallet", r.last().url());
    }

    @Test
    void dnsCheckRefusesPrivateAddressForCustomAndDefaultHost() {
        List<String> asked = new ArrayList<>();
        Recorder r = Recorder.json("{}");
        IxriRaClient custom = sandbox(r).baseUrl("https://api.example.com")
                .dnsLookup(host -> { asked.add(host); return List.of("10.1.2.3"); }).buildClient();
        assertThrows(IxriRaValidationException.class, () -> custom.wallet().get());

        IxriRaClient byDefault = sandbox(r)
                .dnsLookup(host -> { asked.add(host); return List.of("2606:4700::1", "192.168.1.10"); }).buildClient();
        assertThrows(IxriRaValidationException.class, () -> byDefault.wallet().get());

        assertEquals(List.of("api.example.com", "api-sandbox.ixrira.net"), asked);
        assertTrue(r.calls.isEmpty());
    }

    @Test
    void uppercaseEnvironmentAndHostReadTheSameUnderATurkishDefaultLocale() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("tr-TR"));
        try {
            List<String> asked = new ArrayList<>();
            Recorder r = Recorder.json("{}");
            IxriRaClient client = IxriRaClient.builder().apiKey("cp_live_abc123").environment("LIVE").mockTransport(r)
                    .baseUrl("https://API.IXRIRA.NET")
                    .dnsLookup(host -> { asked.add(host); return List.of("2606:4700::1"); }).buildClient();
            client.wallet().get();
            assertEquals(List.of("api.ixrira.net"), asked);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    void idsThatCouldLeaveTheirPathAreRefusedBeforeAnyRequest() {
        Recorder r = Recorder.json("{}");
        IxriRaClient client = r.client();
        for (String id : new String[] {null, " ", "a/b", "a\\b", "..x"}) {
            assertThrows(IxriRaValidationException.class, () -> client.payments().get(id), String.valueOf(id));
        }
        assertTrue(r.calls.isEmpty());
    }

    @Test
    void eachStatusFamilyMapsToItsTypedException() {
        Map<Integer, Class<? extends IxriRaException>> expected = new LinkedHashMap<>();
        expected.put(401, IxriRaAuthenticationException.class);
        expected.put(403, IxriRaForbiddenException.class);
        expected.put(404, IxriRaNotFoundException.class);
        expected.put(422, IxriRaValidationException.class);
        expected.put(409, IxriRaConflictException.class);
        expected.put(418, IxriRaValidationException.class);
        expected.put(503, IxriRaServerException.class);
        expected.forEach((status, type) -> {
            Recorder r = Recorder.status(status, Map.of(), "{\"error\":\"nope\"}");
            IxriRaException e = assertThrows(type, () -> sandbox(r).maxRetries(0).buildClient().wallet().get());
            assertEquals(status, e.getStatusCode());
        });

        // On 429 the Retry-After header becomes retryAfterSeconds and the body's message field
        // becomes the exception message.
        Recorder limited = Recorder.status(429, Map.of("Retry-After", "7"), "{\"message\":\"slow down\"}");
        IxriRaRateLimitException e = assertThrows(IxriRaRateLimitException.class,
                () -> limited.client().wallet().get());
        assertEquals(7, e.getRetryAfterSeconds());
        assertEquals("slow down", e.getMessage());
    }

    @Test
    void onlyIdempotentCallsAreRetriedOnServerAndNetworkFailures() {
        int[] count = {0};
        Recorder flaky = new Recorder(call -> ++count[0] == 1
                ? HttpTransportResponse.ofText(503, Map.of(), "")
                : HttpTransportResponse.okJson("{\"data\":{\"ok\":true}}"));
        assertEquals(Map.of("ok", true), flaky.client().wallet().get());
        assertEquals(2, flaky.calls.size());

        Recorder down = Recorder.status(503, Map.of(), "");
        assertThrows(IxriRaServerException.class,
                () -> down.client().payments().create(Map.of("amount", 10, "paymentMethod", "card")));
        assertEquals(1, down.calls.size());

        Recorder offline = new Recorder(call -> { throw new IllegalStateException(new IOException("reset")); });
        assertThrows(IxriRaNetworkException.class, () -> offline.client().wallet().get());
        assertEquals(3, offline.calls.size());
        assertThrows(IxriRaNetworkException.class, () -> offline.client().payments().capture("pay_1"));
        assertEquals(4, offline.calls.size());

        // Redirects are not followed: a 301 fails as a validation error after a single call.
        Recorder redirect = Recorder.status(301, Map.of("Location", "https://elsewhere.example"), "");
        assertThrows(IxriRaValidationException.class, () -> redirect.client().wallet().get());
        assertEquals(1, redirect.calls.size());
    }

    @Test
    void nonJsonRepliesAreKeptRawOnSuccessAndGiveTheStatusOnFailure() {
        assertEquals(Map.of("raw", "plain text"), Recorder.json("plain text").client().wallet().get());
        assertEquals(Map.of("raw", "{\"a\":1} trailing"), Recorder.json("{\"a\":1} trailing").client().wallet().get());
        assertEquals(Map.of("data", List.of(1, 2)), Recorder.json("[1,2]").client().wallet().get());

        Recorder html = Recorder.status(502, Map.of(), "<html>Bad gateway</html>");
        IxriRaServerException e = assertThrows(IxriRaServerException.class,
                () -> html.client().qr().renderStaticSvg("qr_1"));
        assertEquals("HTTP 502", e.getMessage());
    }
}
