/*
 * Sends checkout session calls through a shared IxriRaClient and unwraps each response with
 * ResourceEncoding. Typed requests are converted with toMap and funnel into the raw-map
 * createSession. That method resolves an idempotency header, validates the amount, accepts
 * snake_case or camelCase aliases for each field and builds a camelCase body. Reads, listing and
 * expiry send no body, and the id-based calls encode the session id into the path.
 */
package com.ixrira.resource;

import com.ixrira.IxriRaAmount;
import com.ixrira.IxriRaClient;
import com.ixrira.exception.IxriRaValidationException;
import com.ixrira.model.CheckoutSessionCreateRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Resource class for checkout session operations.
 *
 * <p>Provides methods for creating, retrieving, listing, and expiring
 * checkout sessions.</p>
 */
public final class CheckoutResource {

    private final IxriRaClient client;

    public CheckoutResource(IxriRaClient client) {
        this.client = client;
    }

    /**
     * Creates a new checkout session.
     */
    public Map<String, Object> createSession(CheckoutSessionCreateRequest request) {
        if (request == null) {
            throw new IxriRaValidationException("CheckoutSessionCreateRequest cannot be null.");
        }
        // The key from the request's getter becomes the explicit key, which the map overload
        // prefers over any key found among the parameters.
        return createSession(request.toMap(), request.getIdempotencyKey());
    }

    /**
     * Creates a new checkout session with an explicit idempotency key.
     */
    public Map<String, Object> createSession(CheckoutSessionCreateRequest request, String idempotencyKey) {
        if (request == null) {
            throw new IxriRaValidationException("CheckoutSessionCreateRequest cannot be null.");
        }
        // A non-null idempotencyKey here replaces the one stored in the request.
        return createSession(request.toMap(), idempotencyKey);
    }

    /**
     * Creates a new checkout session from a raw parameter map.
     */
    public Map<String, Object> createSession(Map<String, Object> params) {
        return createSession(params, null);
    }

    /**
     * Creates a new checkout session from a raw parameter map with an explicit idempotency key.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> createSession(Map<String, Object> params, String idempotencyKey) {
        if (params == null) {
            throw new IxriRaValidationException("Checkout session parameters cannot be null.");
        }

        // Precedence runs from the explicit argument, to params idempotencyKey, to
        // idempotency_key. A non-string value is turned into text by String.valueOf.
        String idempKey = idempotencyKey != null ? idempotencyKey
                : params.get("idempotencyKey") != null ? String.valueOf(params.get("idempotencyKey"))
                : params.get("idempotency_key") != null ? String.valueOf(params.get("idempotency_key"))
                : null;

        Map<String, String> headers = new LinkedHashMap<>();
        // A blank key counts as absent: no header is sent, and the request call receives false as
        // its last argument. Otherwise the header value is trimmed, so " k1 " is sent as "k1".
        boolean hasIdempotencyKey = idempKey != null && !idempKey.isBlank();
        if (hasIdempotencyKey) {
            headers.put("Idempotency-Key", idempKey.trim());
        }

        // Validate XAF
        Object amountValue = firstNonNull(params.get("amount"), params.get("amount_minor"), params.get("amountMinor"));
        // Amount is read from amount, then amount_minor, then amountMinor. getOrDefault supplies
        // XAF only when the currency key is absent; a key that is present with a null value passes
        // null to the validator.
        Object currencyValue = params.getOrDefault("currency", "XAF");
        long validated = IxriRaAmount.validateXafAmount(amountValue, currencyValue != null ? String.valueOf(currencyValue) : null);

        // Resolve optional string fields
        Object successUrl = firstNonNull(params.get("success_url"), params.get("successUrl"), params.get("return_url"), params.get("returnUrl"));
        // As with successUrl, which also accepts return_url and returnUrl, the snake_case spelling
        // of each field wins over camelCase when both are present.
        Object cancelUrl = firstNonNull(params.get("cancel_url"), params.get("cancelUrl"));
        Object merchantReference = firstNonNull(params.get("merchant_reference"), params.get("merchantReference"));
        Object clientReference = firstNonNull(params.get("client_reference"), params.get("clientReference"));
        Object description = params.get("description");
        Object expiresInMinutes = firstNonNull(params.get("expires_in_minutes"), params.get("expiresInMinutes"));
        Object allowedMethods = firstNonNull(params.get("allowed_payment_methods"), params.get("allowedPaymentMethods"));
        Object metadata = params.get("metadata");

        // Resolve customer
        Map<String, String> customer = new LinkedHashMap<>();
        // A customer map takes over completely. When customer is a Map, the flat customer_email,
        // customer_phone and customer_name keys are ignored, even if the map lacks a field.
        Object customerObj = params.get("customer");
        if (customerObj instanceof Map) {
            Map<String, Object> custMap = (Map<String, Object>) customerObj;
            for (String field : new String[]{"email", "phone", "name"}) {
                Object val = custMap.get(field);
                // Null and empty-string values are skipped, so {email: "", phone: "123"} yields a
                // customer with only phone.
                if (val != null && !String.valueOf(val).isEmpty()) {
                    customer.put(field, String.valueOf(val));
                }
            }
        } else {
            Object email = firstNonNull(params.get("customer_email"), params.get("customerEmail"));
            Object phone = firstNonNull(params.get("customer_phone"), params.get("customerPhone"));
            Object name = firstNonNull(params.get("customer_name"), params.get("customerName"));
            if (email != null && !String.valueOf(email).isEmpty()) customer.put("email", String.valueOf(email));
            if (phone != null && !String.valueOf(phone).isEmpty()) customer.put("phone", String.valueOf(phone));
            if (name != null && !String.valueOf(name).isEmpty()) customer.put("name", String.valueOf(name));
        }

        // Build body
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("amount", validated);
        body.put("currency", "XAF");
        if (successUrl != null && !String.valueOf(successUrl).isEmpty()) body.put("successUrl", String.valueOf(successUrl));
        if (cancelUrl != null && !String.valueOf(cancelUrl).isEmpty()) body.put("cancelUrl", String.valueOf(cancelUrl));
        if (merchantReference != null && !String.valueOf(merchantReference).isEmpty()) body.put("merchantReference", String.valueOf(merchantReference));
        if (clientReference != null && !String.valueOf(clientReference).isEmpty()) body.put("clientReference", String.valueOf(clientReference));
        if (description != null && !String.valueOf(description).isEmpty()) body.put("description", String.valueOf(description));
        // Integer.parseInt on the text form means 30 or "30" gives 30, while a value such as 30.0
        // or "abc" throws NumberFormatException.
        if (expiresInMinutes != null) body.put("expiresInMinutes", Integer.parseInt(String.valueOf(expiresInMinutes)));
        // The customer object is sent only when at least one field survived.
        if (!customer.isEmpty()) body.put("customer", customer);
        // Payment methods are copied into a new list only when given as a Collection, and metadata
        // is sent only when it is a Map. Values of other types are dropped without error.
        if (allowedMethods instanceof Collection) {
            body.put("allowedPaymentMethods", new ArrayList<>((Collection<?>) allowedMethods));
        }
        if (metadata instanceof Map) body.put("metadata", metadata);

        Map<String, Object> response = client.request("POST", "/v1/checkout/sessions", body, headers, hasIdempotencyKey);
        return ResourceEncoding.unwrapData(response);
    }

    /**
     * Retrieves a checkout session by its ID.
     */
    public Map<String, Object> getSession(String checkoutSessionId) {
        String encodedId = ResourceEncoding.encodeId(checkoutSessionId, "sessionId");
        Map<String, Object> response = client.request("GET", "/v1/checkout/sessions/" + encodedId, null, null, true);
        return ResourceEncoding.unwrapData(response);
    }

    /**
     * Lists checkout sessions.
     */
    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> listSessions() {
        Map<String, Object> response = client.request("GET", "/v1/checkout/sessions", null, null, true);
        // getOrDefault falls back to the whole response only when data is absent. A data key
        // holding null, or anything other than a List, yields an empty immutable list.
        Object data = response.getOrDefault("data", response);
        if (data instanceof List) {
            List<Map<String, Object>> result = new ArrayList<>(((List<?>) data).size());
            for (Object item : (List<?>) data) {
                // Items that are not maps are skipped rather than failing the call.
                if (item instanceof Map) {
                    result.add((Map<String, Object>) item);
                }
            }
            return result;
        }
        return List.of();
    }

    /**
     * Expires a checkout session.
     */
    public Map<String, Object> expireSession(String checkoutSessionId) {
        String encodedId = ResourceEncoding.encodeId(checkoutSessionId, "sessionId");
        Map<String, Object> response = client.request("POST", "/v1/checkout/sessions/" + encodedId + "/expire", null, null, true);
        return ResourceEncoding.unwrapData(response);
    }

    /**
     * Returns the first non-null argument in order, or null when all are null. An empty string
     * counts as present, so {success_url: "", successUrl: "x"} sends no successUrl.
     */
    private static Object firstNonNull(Object... values) {
        for (Object v : values) {
            if (v != null) return v;
        }
        return null;
    }
}
