/*
 * Sends payment calls through a shared IxriRaClient and unwraps each response with
 * ResourceEncoding. Typed create requests become maps through toMap and flow into the raw-map
 * create. That method pulls out the idempotency key, validates the amount and requires a payment
 * method. It then renames snake_case keys and copies only whitelisted fields. Lookup renames its
 * keys through a second table, and the id-based calls encode the id into the path.
 */
package com.ixrira.resource;

import com.ixrira.IxriRaAmount;
import com.ixrira.IxriRaClient;
import com.ixrira.exception.IxriRaValidationException;
import com.ixrira.model.PaymentCreateRequest;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Resource class for payment operations.
 *
 * <p>Provides methods for creating, retrieving, listing, looking up,
 * synchronizing, capturing, and cancelling payments.</p>
 */
public final class PaymentsResource {

    /**
     * Whitelist of camelCase keys that create may forward. Names are checked after the snake_case
     * rename. amount, currency and paymentMethod are set before the copy loop and skipped inside
     * it.
     */
    private static final Set<String> ALLOWED_CREATE_FIELDS = Set.of(
            "amount", "currency", "paymentMethod", "payerMsisdn",
            "merchantReference", "clientReference", "description",
            "sandboxScenario", "testScenario", "quoteId",
            "tokenReference", "cardScenario", "paymentRail"
    );

    /**
     * Rename table applied before the whitelist check, so payer_msisdn is accepted as payerMsisdn.
     * Keys missing here are kept under their own name.
     */
    private static final Map<String, String> SNAKE_TO_CAMEL_CREATE = Map.ofEntries(
            Map.entry("payment_method", "paymentMethod"),
            Map.entry("payer_msisdn", "payerMsisdn"),
            Map.entry("merchant_reference", "merchantReference"),
            Map.entry("client_reference", "clientReference"),
            Map.entry("sandbox_scenario", "sandboxScenario"),
            Map.entry("test_scenario", "testScenario"),
            Map.entry("quote_id", "quoteId"),
            Map.entry("token_reference", "tokenReference"),
            Map.entry("card_scenario", "cardScenario"),
            Map.entry("payment_rail", "paymentRail")
    );

    /**
     * Rename table for lookup. Unlike create, lookup has no whitelist, so unknown keys are sent as
     * they are.
     */
    private static final Map<String, String> SNAKE_TO_CAMEL_LOOKUP = Map.ofEntries(
            Map.entry("payment_id", "paymentId"),
            Map.entry("merchant_reference", "merchantReference"),
            Map.entry("client_reference", "clientReference"),
            Map.entry("idempotency_key", "idempotencyKey"),
            Map.entry("request_id", "requestId"),
            Map.entry("correlation_id", "correlationId"),
            Map.entry("provider_reference", "providerReference")
    );

    private final IxriRaClient client;

    public PaymentsResource(IxriRaClient client) {
        this.client = client;
    }

    /**
     * Creates a payment.
     */
    public Map<String, Object> create(PaymentCreateRequest request) {
        if (request == null) {
            throw new IxriRaValidationException("PaymentCreateRequest cannot be null.");
        }
        // The request's getter supplies the key, which takes precedence over any idempotency entry
        // in the map.
        return create(request.toMap(), request.getIdempotencyKey());
    }

    /**
     * Creates a payment with an explicit idempotency key.
     */
    public Map<String, Object> create(PaymentCreateRequest request, String idempotencyKey) {
        if (request == null) {
            throw new IxriRaValidationException("PaymentCreateRequest cannot be null.");
        }
        // Passing null here defers to any idempotency entry in the map produced by toMap.
        return create(request.toMap(), idempotencyKey);
    }

    /**
     * Creates a payment from a raw parameter map.
     */
    public Map<String, Object> create(Map<String, Object> params) {
        return create(params, null);
    }

    /**
     * Creates a payment from a raw parameter map with an explicit idempotency key.
     */
    public Map<String, Object> create(Map<String, Object> params, String idempotencyKey) {
        if (params == null) {
            throw new IxriRaValidationException("Payment parameters cannot be null.");
        }

        // Make a mutable copy to handle idempotencyKey extraction
        Map<String, Object> body = new LinkedHashMap<>(params);

        // Resolve idempotency key
        String idempKey = idempotencyKey;
        // When no explicit key is given, this block settles the key from params, preferring
        // idempotencyKey over idempotency_key, and removes both entries from the body. With an
        // explicit key the body keeps them, but the whitelist keeps them out of the payload
        // anyway.
        if (idempotencyKey == null) {
            // Re-read from original params since body is a copy
            Object idempVal = params.get("idempotencyKey") != null ? params.get("idempotencyKey")
                    : params.get("idempotency_key");
            idempKey = idempVal != null ? String.valueOf(idempVal) : null;
            body.remove("idempotencyKey");
            body.remove("idempotency_key");
        }

        Map<String, String> headers = new LinkedHashMap<>();
        // Blank keys count as absent. A present key is trimmed before it becomes the
        // Idempotency-Key header.
        boolean hasIdempotencyKey = idempKey != null && !idempKey.isBlank();
        if (hasIdempotencyKey) {
            headers.put("Idempotency-Key", idempKey.trim());
        }

        // Validate and normalize amount
        Object amountValue = body.get("amount");
        // currency falls back to XAF only when the key is absent. Whatever the input, the
        // payload's currency is always XAF and its amount is the validated long.
        Object currencyValue = body.getOrDefault("currency", "XAF");
        long validatedAmount = IxriRaAmount.validateXafAmount(amountValue, currencyValue != null ? String.valueOf(currencyValue) : null);

        // camelCase paymentMethod wins over payment_method. A missing or blank value fails before
        // any request is sent, and an accepted value is trimmed.
        Object paymentMethod = body.get("paymentMethod") != null ? body.get("paymentMethod") : body.get("payment_method");
        if (paymentMethod == null || String.valueOf(paymentMethod).isBlank()) {
            throw new IxriRaValidationException("paymentMethod is required to create a payment.");
        }

        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("amount", validatedAmount);
        payload.put("currency", "XAF");
        payload.put("paymentMethod", String.valueOf(paymentMethod).trim());

        // Copy allowed fields (snake_case -> camelCase)
        for (Map.Entry<String, Object> entry : body.entrySet()) {
            String key = entry.getKey();
            Object val = entry.getValue();
            // Null values are skipped, as are the four keys already placed. For example,
            // {quote_id: "q1", foo: 1} yields quoteId "q1" and drops foo. If both the snake_case
            // and camelCase forms of a key are present, the one iterated later overwrites the
            // earlier one.
            if (val == null) continue;
            if ("amount".equals(key) || "currency".equals(key) || "paymentMethod".equals(key) || "payment_method".equals(key)) continue;

            String resolvedKey = SNAKE_TO_CAMEL_CREATE.getOrDefault(key, key);
            if (ALLOWED_CREATE_FIELDS.contains(resolvedKey)) {
                payload.put(resolvedKey, val);
            }
        }

        Map<String, Object> response = client.request("POST", "/v1/payments", payload, headers, hasIdempotencyKey);
        return ResourceEncoding.unwrapData(response);
    }

    /**
     * Retrieves a payment by its ID.
     */
    public Map<String, Object> get(String paymentId) {
        return get(paymentId, null);
    }

    /**
     * Retrieves a payment by its ID, optionally specifying a view.
     */
    public Map<String, Object> get(String paymentId, String view) {
        String encodedId = ResourceEncoding.encodeId(paymentId, "paymentId");
        // A blank view is ignored. Otherwise the trimmed view is appended as the query string.
        String query = view != null && !view.isBlank()
                ? ResourceEncoding.buildQueryString(Map.of("view", view.trim()))
                : "";
        Map<String, Object> response = client.request("GET", "/v1/payments/" + encodedId + query, null, null, true);
        return ResourceEncoding.unwrapData(response);
    }

    /**
     * Lists payments.
     */
    public Map<String, Object> list() {
        return list(null, null);
    }

    /**
     * Lists payments with optional filters.
     */
    public Map<String, Object> list(String paymentMethod, String view) {
        // Only non-blank filters are added, trimmed, in the order paymentMethod then view. With
        // neither filter, the parameter map is empty.
        Map<String, String> params = new LinkedHashMap<>();
        if (paymentMethod != null && !paymentMethod.isBlank()) {
            params.put("paymentMethod", paymentMethod.trim());
        }
        if (view != null && !view.isBlank()) {
            params.put("view", view.trim());
        }
        String query = ResourceEncoding.buildQueryString(params);
        Map<String, Object> response = client.request("GET", "/v1/payments" + query, null, null, true);
        return ResourceEncoding.unwrapData(response);
    }

    /**
     * Looks up a payment by various identifiers.
     *
     * <p>Known snake_case keys are converted to camelCase; other keys are
     * passed through unchanged.</p>
     */
    public Map<String, Object> lookup(Map<String, Object> params) {
        Map<String, Object> body = new LinkedHashMap<>();
        // A null params map sends an empty body, and null values are dropped. When a snake_case
        // key and its camelCase form both appear, whichever is iterated later wins. For example,
        // {payment_id: "p1", note: "x"} posts {paymentId: "p1", note: "x"}.
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    String resolvedKey = SNAKE_TO_CAMEL_LOOKUP.getOrDefault(entry.getKey(), entry.getKey());
                    body.put(resolvedKey, entry.getValue());
                }
            }
        }
        Map<String, Object> response = client.request("POST", "/v1/payments/lookup", body, null, true);
        return ResourceEncoding.unwrapData(response);
    }

    /**
     * Synchronizes a payment.
     */
    public Map<String, Object> sync(String paymentId) {
        String encodedId = ResourceEncoding.encodeId(paymentId, "paymentId");
        Map<String, Object> response = client.request("POST", "/v1/payments/" + encodedId + "/sync", null, null, true);
        return ResourceEncoding.unwrapData(response);
    }

    /**
     * Captures an authorized payment.
     */
    public Map<String, Object> capture(String paymentId) {
        String encodedId = ResourceEncoding.encodeId(paymentId, "paymentId");
        // capture and cancelAuthorization pass false as the last request argument, where sync and
        // the reads pass true.
        Map<String, Object> response = client.request("POST", "/v1/payments/" + encodedId + "/capture", null, null, false);
        return ResourceEncoding.unwrapData(response);
    }

    /**
     * Cancels an authorization on a payment.
     */
    public Map<String, Object> cancelAuthorization(String paymentId) {
        String encodedId = ResourceEncoding.encodeId(paymentId, "paymentId");
        Map<String, Object> response = client.request("POST", "/v1/payments/" + encodedId + "/cancel-authorization", null, null, false);
        return ResourceEncoding.unwrapData(response);
    }
}
