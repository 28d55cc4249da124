/*
 * Drives each resource of IxriRaClient through a Recorder and checks two things: the value the
 * client returns, and the exact requests it sends (method, path with query, JSON body, and the
 * Authorization, Idempotency-Key and Accept headers). The expected bodies pin down how the client
 * shapes input. It trims strings, adds currency XAF, turns numeric strings into numbers, renames
 * snake_case and alias keys to camelCase names, and drops unknown keys and empty strings. Each
 * test builds its own Recorder, so recorded calls never carry over between tests. The last test
 * checks that WebhookVerifier and the IxriRaWebhook facade produce and accept the same signatures.
 */
package com.ixrira;

import com.ixrira.exception.IxriRaForbiddenException;
import com.ixrira.http.HttpTransportResponse;
import com.ixrira.model.CheckoutSessionCreateRequest;
import com.ixrira.model.PaymentCreateRequest;
import com.ixrira.model.QrDynamicCreateRequest;
import com.ixrira.model.QrRenderOptions;
import com.ixrira.model.QrStaticCreateRequest;
import com.ixrira.model.QuoteCreateRequest;
import com.ixrira.model.RefundCreateRequest;
import com.ixrira.model.WebhookEvent;
import com.ixrira.webhook.WebhookVerifier;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** One test per job, driven through IxriRaClient as a user drives it. */
class ResourceJobsTest {

    /**
     * A generic reply holding one object under data; the asserts show the client returns that
     * inner object, not the envelope.
     */
    private static final String ITEM = "{\"data\":{\"id\":\"obj_1\",\"status\":\"ok\"}}";

    @Test
    void quotesCreatePostsValidatedAmountInXaf() throws Exception {
        // The quote amount is given as the string "1000", and the body asserted below shows it is
        // sent as the number 1000, with currency XAF added although the builder never sets it.
        Recorder r = Recorder.json("{\"data\":{\"id\":\"quo_1\",\"totalAmount\":1015}}");
        Map<String, Object> quote = r.client().quotes().create(
                QuoteCreateRequest.builder().amount("1000").merchantReference("order-1").build());

        assertEquals(Map.of("id", "quo_1", "totalAmount", 1015), quote);
        assertEquals(List.of("POST /v1/payment-quotes"), r.requestLines());
        assertEquals(Map.of("amount", 1000, "currency", "XAF", "merchantReference", "order-1"), r.last().json());
        // The key comes from Recorder.client and is sent as a Bearer token.
        assertEquals("Bearer cp_test_abc123", r.last().headers().get("Authorization"));
    }

    @Test
    void paymentsCreateReadAndChangeStatus() throws Exception {
        Recorder r = Recorder.json(ITEM);
        IxriRaClient client = r.client();

        // Both paymentMethod and the idempotency key are trimmed. The key goes only into the
        // Idempotency-Key header and never into the JSON body.
        client.payments().create(PaymentCreateRequest.builder().amount(5000).paymentMethod(" mobile_money ")
                .payerMsisdn("237600000000").idempotencyKey(" idem_1 ").build());
        assertEquals(Map.of("amount", 5000, "currency", "XAF", "paymentMethod", "mobile_money",
                "payerMsisdn", "237600000000"), r.last().json());
        assertEquals("idem_1", r.last().headers().get("Idempotency-Key"));

        Map<String, Object> raw = new LinkedHashMap<>();
        raw.put("amount", 700L);
        raw.put("payment_method", "card");
        raw.put("quote_id", "quo_1");
        raw.put("unknown_field", 1);
        // A raw map is sent through the same shaping as the builder: payment_method becomes
        // paymentMethod, quote_id becomes quoteId, 700L is written as 700, and unknown_field is
        // dropped.
        assertEquals(Map.of("id", "obj_1", "status", "ok"), client.payments().create(raw));
        assertEquals(Map.of("amount", 700, "currency", "XAF", "paymentMethod", "card", "quoteId", "quo_1"),
                r.last().json());
        // A raw map without an idempotency key produces no Idempotency-Key header at all.
        assertFalse(r.last().headers().containsKey("Idempotency-Key"));

        // The id "pay 1" is percent-encoded in the path as pay%201, and the view " summary " is
        // trimmed before it becomes a query parameter.
        client.payments().get("pay 1", " summary ");
        client.payments().list("card", "full");
        client.payments().lookup(Map.of("payment_id", "pay_1"));
        // The lookup body renames payment_id to paymentId.
        assertEquals(Map.of("paymentId", "pay_1"), r.last().json());
        client.payments().sync("pay_1");
        client.payments().capture("pay_1");
        client.payments().cancelAuthorization("pay_1");

        // Lines appear in call order; the two creates come first, the one from the builder and
        // then the one from the raw map.
        assertEquals(List.of("POST /v1/payments", "POST /v1/payments",
                "GET /v1/payments/pay%201?view=summary", "GET /v1/payments?paymentMethod=card&view=full",
                "POST /v1/payments/lookup", "POST /v1/payments/pay_1/sync", "POST /v1/payments/pay_1/capture",
                "POST /v1/payments/pay_1/cancel-authorization"), r.requestLines());
    }

    @Test
    void checkoutSessionsCreateReadListAndExpire() throws Exception {
        // Only the list call is a GET whose URL ends in /sessions, because getSession ends in the
        // id. The list reply mixes an object with the string "skipped" to show how non-object
        // entries are handled.
        Recorder r = new Recorder(call -> HttpTransportResponse.okJson(call.url().endsWith("/sessions")
                && call.method().equals("GET") ? "{\"data\":[{\"id\":\"cs_1\"},\"skipped\"]}" : ITEM));
        IxriRaClient client = r.client();

        client.checkout().createSession(CheckoutSessionCreateRequest.builder().amount(2500)
                .successUrl("https://shop.example/ok").customerEmail("ada@example.com")
                .allowedPaymentMethods(List.of("mobile_money")).idempotencyKey("idem_cs").build());
        // customerEmail is nested as customer.email, and allowedPaymentMethods goes through
        // unchanged as a list.
        assertEquals(Map.of("amount", 2500, "currency", "XAF", "successUrl", "https://shop.example/ok",
                "customer", Map.of("email", "ada@example.com"), "allowedPaymentMethods", List.of("mobile_money")),
                r.last().json());
        assertEquals("idem_cs", r.last().headers().get("Idempotency-Key"));

        // This map uses alias keys: amount_minor "1200" is sent as amount 1200, return_url as
        // successUrl, and "15" as expiresInMinutes 15. The empty phone is removed from customer.
        client.checkout().createSession(Map.of("amount_minor", "1200", "return_url", "https://shop.example/back",
                "customer", Map.of("name", "Ada", "phone", ""), "expires_in_minutes", "15"));
        assertEquals(Map.of("amount", 1200, "currency", "XAF", "successUrl", "https://shop.example/back",
                "expiresInMinutes", 15, "customer", Map.of("name", "Ada")), r.last().json());

        client.checkout().getSession("cs_1");
        // listSessions keeps only the object entries of data, so "skipped" is dropped.
        assertEquals(List.of(Map.of("id", "cs_1")), client.checkout().listSessions());
        client.checkout().expireSession("cs_1");
        assertEquals(List.of("POST /v1/checkout/sessions", "POST /v1/checkout/sessions",
                "GET /v1/checkout/sessions/cs_1", "GET /v1/checkout/sessions",
                "POST /v1/checkout/sessions/cs_1/expire"), r.requestLines());
    }

    @Test
    void qrCodesStaticAndDynamicWithRenders() throws Exception {
        byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
        // The answer is chosen by URL, and "/render" and "/png" are checked first. The regex has
        // to match the whole URL, so only the two bare collection GETs get a list; get-by-id and
        // create fall through to ITEM.
        Recorder r = new Recorder(call -> {
            if (call.url().contains("/render")) return HttpTransportResponse.ofText(200, Map.of(), "<svg/>");
            if (call.url().contains("/png")) return HttpTransportResponse.ofBytes(200, Map.of(), png);
            if (call.method().equals("GET") && call.url().matches(".*/qr/(static|dynamic)")) {
                return HttpTransportResponse.okJson("{\"data\":[{\"id\":\"qr_1\"}]}");
            }
            return HttpTransportResponse.okJson(ITEM);
        });
        IxriRaClient client = r.client();

        // The name "  Shop " is trimmed to "Shop", and no currency is added for a static QR.
        client.qr().createStatic(QrStaticCreateRequest.builder().name("  Shop ").terminalId("T1").build());
        assertEquals(Map.of("name", "Shop", "terminalId", "T1"), r.last().json());
        assertEquals(List.of(Map.of("id", "qr_1")), client.qr().listStatic());
        client.qr().getStatic("qr_1");
        client.qr().revokeStatic("qr_1");
        // The layout "a b" reaches the query as a+b (form encoding), followed by size=300, in the
        // same order for both render calls.
        QrRenderOptions options = QrRenderOptions.builder().layout("a b").size(300).build();
        assertEquals("<svg/>", client.qr().renderStaticSvg("qr_1", options));
        // The SVG render asks for image/svg+xml and returns the response text unchanged.
        assertEquals("image/svg+xml", r.last().headers().get("Accept"));

        client.qr().createDynamic(QrDynamicCreateRequest.builder().amount(1500).terminalId("T1")
                .expiresInSeconds(60).idempotencyKey("idem_qr").build());
        // The dynamic QR body gets currency XAF, and its idempotency key goes to the header only.
        assertEquals(Map.of("amount", 1500, "currency", "XAF", "terminalId", "T1", "expiresInSeconds", 60),
                r.last().json());
        assertEquals("idem_qr", r.last().headers().get("Idempotency-Key"));
        assertEquals(List.of(Map.of("id", "qr_1")), client.qr().listDynamic());
        client.qr().getDynamic("qr_2");
        client.qr().cancelDynamic("qr_2");
        // The PNG render asks for image/png and returns the response bytes as they are.
        assertArrayEquals(png, client.qr().renderDynamicPng("qr_2", options));
        assertEquals("image/png", r.last().headers().get("Accept"));

        assertEquals(List.of("POST /v1/qr/static", "GET /v1/qr/static", "GET /v1/qr/static/qr_1",
                "POST /v1/qr/static/qr_1/revoke", "GET /v1/qr/static/qr_1/render?layout=a+b&size=300",
                "POST /v1/qr/dynamic", "GET /v1/qr/dynamic", "GET /v1/qr/dynamic/qr_2",
                "POST /v1/qr/dynamic/qr_2/cancel", "GET /v1/qr/dynamic/qr_2/png?layout=a+b&size=300"),
                r.requestLines());
    }

    @Test
    void refundsWorkOnSandboxAndAreRefusedOnLive() throws Exception {
        Recorder r = Recorder.json(ITEM);
        IxriRaClient client = r.client();
        client.refunds().create("pay_1", RefundCreateRequest.builder().amount(400).reason("return")
                .idempotencyKey("idem_ref").build());
        // The refund body holds only amount and reason; the payment id goes into the path.
        assertEquals(Map.of("amount", 400, "reason", "return"), r.last().json());
        assertEquals("idem_ref", r.last().headers().get("Idempotency-Key"));
        client.refunds().list();
        assertEquals(Map.of("id", "obj_1", "status", "ok"), client.refunds().get("ref_1"));
        assertEquals(List.of("POST /v1/payments/pay_1/refunds", "GET /v1/refunds", "GET /v1/refunds/ref_1"),
                r.requestLines());

        Recorder liveTransport = Recorder.json(ITEM);
        // A live key with the LIVE environment, on its own recorder, so any call it makes can be
        // detected.
        IxriRaClient live = IxriRaClient.builder().apiKey("cp_live_abc123").environment(IxriRaEnvironment.LIVE)
                .mockTransport(liveTransport).buildClient();
        // Both refund create and refund list throw IxriRaForbiddenException on live.
        assertThrows(IxriRaForbiddenException.class, () -> live.refunds().create("pay_1", Map.of("amount", 1)));
        assertThrows(IxriRaForbiddenException.class, () -> live.refunds().list());
        // No call is recorded, so the refusal happens in the client before any HTTP request is
        // made.
        assertTrue(liveTransport.calls.isEmpty());
    }

    @Test
    void settlementsWalletAndPayoutsAreReads() {
        // Every call gets the same reply; only the wallet result is asserted, and the other reads
        // are checked through their request lines.
        Recorder r = Recorder.json("{\"data\":{\"availableBalance\":5850}}");
        IxriRaClient client = r.client();
        client.settlements().preview();
        client.settlements().list();
        client.settlements().get("stl_1");
        client.settlements().readiness("stl_1");
        assertEquals(Map.of("availableBalance", 5850), client.wallet().get());
        client.payouts().list();
        client.payouts().get("po_1");
        assertEquals(List.of("GET /v1/settlements/preview", "GET /v1/settlements", "GET /v1/settlements/stl_1",
                "GET /v1/settlements/stl_1/readiness", "GET /v1/wallet", "GET /v1/payouts", "GET /v1/payouts/po_1"),
                r.requestLines());
    }

    @Test
    void webhookSignedOverTimestampEventIdAndBodyVerifiesThroughVerifierAndFacade() {
        String secret = "whsec_test_1";
        String body = "{\"id\":\"evt_1\",\"type\":\"payment.captured\",\"data\":{\"paymentId\":\"pay_1\"}}";
        // The current Unix time in seconds, so the timestamp falls inside the tolerance window
        // passed to the last verifySignature call.
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String fromVerifier = WebhookVerifier.computeSignature(secret, ts, "evt_1", body);
        // The verifier takes the timestamp as a string and the facade takes it as a long; the
        // assert below shows both give the same signature.
        String fromFacade = IxriRaWebhook.computeSignature(secret, Long.parseLong(ts), "evt_1", body);

        assertEquals(fromVerifier, fromFacade);
        // The signed payload is the timestamp, the event id and the body joined by dots.
        assertEquals(ts + ".evt_1." + body, IxriRaWebhook.formatPayload(ts, "evt_1", body));
        assertTrue(WebhookVerifier.verifySignature(secret, fromFacade, ts, "evt_1", body));
        assertTrue(IxriRaWebhook.verifySignature(secret, fromVerifier, ts, "evt_1", body));
        // This overload takes a list of secrets and a header of the form t=<ts>,<signature>. It
        // verifies even though the separate timestamp argument is null, because the time is given
        // only in the t= part.
        assertTrue(IxriRaWebhook.verifySignature(List.of(secret), "t=" + ts + "," + fromVerifier, null, "evt_1",
                body, IxriRaWebhook.DEFAULT_TOLERANCE_SECONDS, null));

        // constructEvent is checked with signatures from the other entry point. It verifies the
        // signature and parses the body, giving the event's type, data and id.
        WebhookEvent event = IxriRaWebhook.constructEvent(secret, fromVerifier, ts, "evt_1", body);
        assertEquals("payment.captured", event.getType());
        assertEquals(Map.of("paymentId", "pay_1"), event.getData());
        assertEquals("evt_1", WebhookVerifier.constructEvent(secret, fromFacade, ts, "evt_1", body).getId());
    }
}
