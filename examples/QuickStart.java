/*
 * Short tour of the SDK against the local stand-in API (stubs/IxriRaStandIn.java): one call
 * through each resource, a signed webhook parsed back, and the typed exception for one harmless
 * mistake. Run from the project root (see README):
 *   java -cp "target/classes:$(cat target/cp.txt)" examples/QuickStart.java 8089
 */

import com.ixrira.IxriRaClient;
import com.ixrira.IxriRaWebhook;
import com.ixrira.exception.IxriRaException;
import com.ixrira.model.CheckoutSessionCreateRequest;
import com.ixrira.model.PaymentCreateRequest;
import com.ixrira.model.QrDynamicCreateRequest;
import com.ixrira.model.QrRenderOptions;
import com.ixrira.model.QrStaticCreateRequest;
import com.ixrira.model.QuoteCreateRequest;
import com.ixrira.model.RefundCreateRequest;

import java.util.List;
import java.util.Map;

/**
 * Runs each call in order against one client, so the payment, checkout session and QR ids created
 * early feed the later calls.
 */
public class QuickStart {

    public static void main(String[] args) {
        // Only the port is configurable. With no argument the client targets localhost on 8089, so
        // the local server must listen on that port.
        String port = args.length > 0 ? args[0] : "8089";
        // A cp_test_ key matches the default sandbox environment. Plain http to localhost passes
        // only because allowLocalTesting is set; ClientRulesTest shows the refusal when either
        // condition is missing.
        IxriRaClient client = IxriRaClient.builder()
                .apiKey("cp_test_quickstart")
                .baseUrl("http://localhost:" + port)
                .allowLocalTesting(true)
                .buildClient();
        // Printing the client is harmless: its toString leaves the API key out.
        System.out.println(client);

        System.out.println("quote: " + client.quotes().create(QuoteCreateRequest.builder()
                .amount(10000).merchantReference("order-1").build()));

        // Currency is left to the XAF default. A new idempotency key is generated on each run and
        // travels in the request map.
        Map<String, Object> payment = client.payments().create(PaymentCreateRequest.builder()
                .amount(10000).paymentMethod("mobile_money").payerMsisdn("237600000000")
                .merchantReference("order-1").idempotencyKey(IxriRaClient.generateIdempotencyKey()).build());
        // Response values come back as Object, so String.valueOf turns the id into a String. A
        // missing id would become the text "null".
        String paymentId = String.valueOf(payment.get("id"));
        System.out.println("payment: " + payment);
        System.out.println("get: " + client.payments().get(paymentId, "summary"));
        // capture is sent once even when the network fails; ClientRulesTest counts this, unlike
        // the retried wallet read.
        System.out.println("capture: " + client.payments().capture(paymentId).get("status"));
        System.out.println("list: " + client.payments().list("mobile_money", "summary"));

        Map<String, Object> session = client.checkout().createSession(CheckoutSessionCreateRequest.builder()
                .amount(2500).successUrl("https://shop.example/ok").customerEmail("ada@example.com")
                .allowedPaymentMethods(List.of("mobile_money")).build());
        System.out.println("checkout session: " + session.get("id") + " " + session.get("status"));
        System.out.println("expired: " + client.checkout().expireSession(String.valueOf(session.get("id"))).get("status"));

        QrRenderOptions small = QrRenderOptions.builder().size(64).build();
        String staticId = String.valueOf(client.qr().createStatic(QrStaticCreateRequest.builder()
                .name("Counter 1").terminalId("T1").build()).get("id"));
        // The SVG comes back as text, so its length is in characters. The PNG comes back as a byte
        // array, so its length is in bytes.
        System.out.println("static QR " + staticId + ": SVG of " + client.qr().renderStaticSvg(staticId, small).length()
                + " chars, PNG of " + client.qr().renderStaticPng(staticId, small).length + " bytes");
        String dynamicId = String.valueOf(client.qr().createDynamic(QrDynamicCreateRequest.builder()
                .amount(1500).expiresInSeconds(120).build()).get("id"));
        System.out.println("dynamic QR " + dynamicId + ": SVG of " + client.qr().renderDynamicSvg(dynamicId, small).length()
                + " chars, PNG of " + client.qr().renderDynamicPng(dynamicId, small).length + " bytes");

        // Asks for 4000, part of the 10000 paid above.
        System.out.println("refund: " + client.refunds().create(paymentId, RefundCreateRequest.builder()
                .amount(4000).reason("partial return").build()));
        System.out.println("settlements preview: " + client.settlements().preview());
        System.out.println("wallet: " + client.wallet().get());
        System.out.println("payouts: " + client.payouts().list());

        String secret = "whsec_test_quickstart";
        String body = "{\"id\":\"evt_1\",\"type\":\"payment.captured\",\"data\":{\"paymentId\":\"" + paymentId + "\"}}";
        // Seconds since the epoch, from milliseconds divided by 1000, so the event falls inside
        // the verifier's time window.
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        // The signature covers the timestamp, event id and body under the secret. constructEvent
        // must get the same four values, or it fails with signature_mismatch.
        String signature = IxriRaWebhook.computeSignature(secret, timestamp, "evt_1", body);
        System.out.println("webhook: " + IxriRaWebhook.constructEvent(secret, signature, timestamp, "evt_1", body));

        try {
            // The raw Map overload skips the builder. An amount of 0 is not a whole positive XAF
            // amount, and catching the base IxriRaException prints whichever subtype is thrown.
            client.payments().create(Map.of("amount", 0, "paymentMethod", "mobile_money"));
        } catch (IxriRaException e) {
            System.out.println("refused as expected: " + e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        // Once closed, the client refuses further calls and sends nothing.
        client.close();
    }
}
