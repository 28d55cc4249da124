/*
 * Creates, lists and fetches refunds, but only outside the LIVE environment. Every public path
 * runs requireSandbox first, so a LIVE client gets IxriRaForbiddenException before any id check
 * or request. Refund creation copies the caller's parameters and turns an optional idempotency key
 * into a header. It then sends an optional amount, reason and sandbox scenario.
 */
package com.ixrira.resource;

import com.ixrira.IxriRaAmount;
import com.ixrira.IxriRaClient;
import com.ixrira.IxriRaEnvironment;
import com.ixrira.exception.IxriRaForbiddenException;
import com.ixrira.model.RefundCreateRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/** Ressource des remboursements — bac à sable UNIQUEMENT. */
public final class RefundsResource {
    private final IxriRaClient client;

    public RefundsResource(IxriRaClient client) {
        this.client = client;
    }

    public Map<String, Object> create(String paymentId, RefundCreateRequest params) {
        // A null request is allowed and posts an empty body with no idempotency key.
        if (params == null) return create(paymentId, Map.of(), null);
        return create(paymentId, params.toMap(), params.getIdempotencyKey());
    }

    public Map<String, Object> create(String paymentId, Map<String, Object> params) {
        return create(paymentId, params, null);
    }

    public Map<String, Object> create(String paymentId, Map<String, Object> params, String idempotencyKey) {
        requireSandbox();
        String encodedId = ResourceEncoding.encodeId(paymentId, "paymentId");
        // Works on a copy, so the caller's map is never modified; null params become an empty map.
        Map<String, Object> refundParams = params != null ? new LinkedHashMap<>(params) : new LinkedHashMap<>();
        // Uses the same order as QR creation: the explicit argument, then idempotencyKey, then
        // idempotency_key. Blank keys are ignored and kept keys are trimmed.
        Object idemKey = idempotencyKey != null ? idempotencyKey
                : (refundParams.get("idempotencyKey") != null ? refundParams.get("idempotencyKey") : refundParams.get("idempotency_key"));

        Map<String, String> headers = new LinkedHashMap<>();
        boolean hasIdemKey = idemKey != null && !String.valueOf(idemKey).isBlank();
        if (hasIdemKey) headers.put("Idempotency-Key", String.valueOf(idemKey).trim());

        Map<String, Object> body = new LinkedHashMap<>();
        Object amount = refundParams.get("amount");
        // The amount is optional. When present it is validated as XAF and the validated long is
        // sent; when absent the body has no amount at all.
        if (amount != null) body.put("amount", IxriRaAmount.validateXafAmount(amount, "XAF"));
        Object reason = refundParams.get("reason");
        if (reason != null) body.put("reason", String.valueOf(reason));
        Object sandboxScenario = refundParams.get("sandboxScenario") != null ? refundParams.get("sandboxScenario") : refundParams.get("sandbox_scenario");
        if (sandboxScenario != null) body.put("sandboxScenario", String.valueOf(sandboxScenario));

        return ResourceEncoding.unwrapData(client.request("POST", "/v1/payments/" + encodedId + "/refunds", body, headers, hasIdemKey));
    }

    public Map<String, Object> list() {
        requireSandbox();
        // Unlike the QR lists, this reply is not unpacked into a list; if "data" holds a list,
        // unwrapData returns the whole reply map.
        return ResourceEncoding.unwrapData(client.request("GET", "/v1/refunds", null, null, true));
    }

    public Map<String, Object> get(String refundId) {
        requireSandbox();
        String encodedId = ResourceEncoding.encodeId(refundId, "refundId");
        return ResourceEncoding.unwrapData(client.request("GET", "/v1/refunds/" + encodedId, null, null, true));
    }

    /**
     * Only LIVE is checked, so any other environment value passes.
     */
    private void requireSandbox() {
        if (client.getEnvironment() == IxriRaEnvironment.LIVE) {
            throw new IxriRaForbiddenException("Les remboursements LIVE sont indisponibles via clé API.");
        }
    }
}
