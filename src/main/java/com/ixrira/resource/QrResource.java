/*
 * Wraps the static and dynamic QR endpoints of API v1 around a shared client. Each method checks
 * or reshapes its input, sends one call through the client and returns the result. Typed request
 * and option objects are turned into maps with toMap and passed to the map overloads, so each
 * operation validates in one place. Ids pass through ResourceEncoding.encodeId before they enter a
 * path, and JSON replies pass through unwrapData. Lists are unpacked here, and renders return raw
 * SVG text or PNG bytes.
 */
package com.ixrira.resource;

import com.ixrira.IxriRaAmount;
import com.ixrira.IxriRaClient;
import com.ixrira.exception.IxriRaValidationException;
import com.ixrira.model.QrDynamicCreateRequest;
import com.ixrira.model.QrRenderOptions;
import com.ixrira.model.QrStaticCreateRequest;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ressource QR Code (statique et dynamique).
 */
public final class QrResource {
    /**
     * Shared client that sends every request; this class holds no other state.
     */
    private final IxriRaClient client;

    public QrResource(IxriRaClient client) {
        this.client = client;
    }

    // ── Statique ──

    public Map<String, Object> createStatic(QrStaticCreateRequest params) {
        if (params == null) throw new IxriRaValidationException("QrStaticCreateRequest cannot be null.");
        return createStatic(params.toMap());
    }

    /**
     * Builds a fresh body, so only name, slug, terminalId and metadata are sent and any other key
     * in params is dropped. For example, {"name": "  Shop ", "terminal_id": 7} becomes {"name":
     * "Shop", "terminalId": "7"}.
     */
    public Map<String, Object> createStatic(Map<String, Object> params) {
        if (params == null) throw new IxriRaValidationException("Static QR parameters cannot be null.");
        Object nameRaw = params.get("name");
        // A missing, null or whitespace-only name is rejected before any request is made; a valid
        // name is then trimmed.
        if (nameRaw == null || String.valueOf(nameRaw).isBlank()) {
            throw new IxriRaValidationException("A non-empty 'name' is required to create a static QR code.");
        }
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", String.valueOf(nameRaw).trim());
        if (params.get("slug") != null) body.put("slug", String.valueOf(params.get("slug")));
        // The camelCase key wins over the snake_case one when both are present.
        Object terminalId = params.get("terminalId") != null ? params.get("terminalId") : params.get("terminal_id");
        if (terminalId != null) body.put("terminalId", String.valueOf(terminalId));
        // Metadata is sent as String.valueOf of whatever was given, so a map arrives as its
        // toString text, not as nested JSON.
        if (params.get("metadata") != null) body.put("metadata", String.valueOf(params.get("metadata")));
        return ResourceEncoding.unwrapData(client.request("POST", "/v1/qr/static", body, null, false));
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> listStatic() {
        // When the reply has no "data" key, the whole reply is examined instead; that reply is a
        // map, so the result is empty. Only a list produces entries.
        Map<String, Object> response = client.request("GET", "/v1/qr/static", null, null, true);
        Object data = response.getOrDefault("data", response);
        if (data instanceof List) {
            List<Map<String, Object>> result = new ArrayList<>(((List<?>) data).size());
            // Items that are not maps are skipped without error, so the result can be shorter than
            // the reply's list. The method returns a new mutable list, or an immutable empty one.
            for (Object item : (List<Object>) data) {
                if (item instanceof Map) result.add((Map<String, Object>) item);
            }
            return result;
        }
        return List.of();
    }

    public Map<String, Object> getStatic(String qrId) {
        String path = ResourceEncoding.encodeId(qrId, "qrId");
        return ResourceEncoding.unwrapData(client.request("GET", "/v1/qr/static/" + path, null, null, true));
    }

    public Map<String, Object> revokeStatic(String qrId) {
        String path = ResourceEncoding.encodeId(qrId, "qrId");
        return ResourceEncoding.unwrapData(client.request("POST", "/v1/qr/static/" + path + "/revoke", null, null, false));
    }

    /**
     * With no options the query string is empty, so the bare render path is called.
     */
    public String renderStaticSvg(String qrId) {
        return renderStaticSvg(qrId, (Map<String, Object>) null);
    }

    public String renderStaticSvg(String qrId, QrRenderOptions opts) {
        return renderStaticSvg(qrId, opts != null ? opts.toMap() : null);
    }

    /**
     * Returns the SVG as text through requestRaw with an image/svg+xml accept type. The PNG
     * variants differ only in the /png suffix and in using requestBytes.
     */
    public String renderStaticSvg(String qrId, Map<String, Object> opts) {
        String path = ResourceEncoding.encodeId(qrId, "qrId");
        String qs = buildRenderQuery(opts);
        return client.requestRaw("GET", "/v1/qr/static/" + path + "/render" + qs, "image/svg+xml", true);
    }

    public byte[] renderStaticPng(String qrId) {
        return renderStaticPng(qrId, (Map<String, Object>) null);
    }

    public byte[] renderStaticPng(String qrId, QrRenderOptions opts) {
        return renderStaticPng(qrId, opts != null ? opts.toMap() : null);
    }

    public byte[] renderStaticPng(String qrId, Map<String, Object> opts) {
        String path = ResourceEncoding.encodeId(qrId, "qrId");
        String qs = buildRenderQuery(opts);
        return client.requestBytes("GET", "/v1/qr/static/" + path + "/png" + qs, "image/png", true);
    }

    // ── Dynamique ──

    public Map<String, Object> createDynamic(QrDynamicCreateRequest params) {
        if (params == null) throw new IxriRaValidationException("QrDynamicCreateRequest cannot be null.");
        return createDynamic(params.toMap(), params.getIdempotencyKey());
    }

    public Map<String, Object> createDynamic(Map<String, Object> params) {
        return createDynamic(params, null);
    }

    /**
     * The idempotency key is taken from the explicit argument first, then params idempotencyKey,
     * then idempotency_key. A blank key counts as absent, and a kept key is trimmed and sent as
     * the Idempotency-Key header. The last request argument is true only in that case.
     */
    public Map<String, Object> createDynamic(Map<String, Object> params, String idempotencyKey) {
        if (params == null) throw new IxriRaValidationException("Dynamic QR parameters cannot be null.");
        Object idemKey = idempotencyKey != null ? idempotencyKey
                : (params.get("idempotencyKey") != null ? params.get("idempotencyKey") : params.get("idempotency_key"));
        Map<String, String> headers = new LinkedHashMap<>();
        boolean hasIdemKey = idemKey != null && !String.valueOf(idemKey).isBlank();
        if (hasIdemKey) headers.put("Idempotency-Key", String.valueOf(idemKey).trim());

        Object amountRaw = params.get("amount");
        // When params has no currency key, the currency defaults to "XAF". Whatever currency
        // passes validateXafAmount, the body always states XAF.
        Object currencyRaw = params.getOrDefault("currency", "XAF");
        long amount = IxriRaAmount.validateXafAmount(amountRaw, currencyRaw != null ? String.valueOf(currencyRaw) : null);

        Map<String, Object> body = new LinkedHashMap<>();
        // The body carries the long returned by validateXafAmount, not the raw input.
        body.put("amount", amount);
        body.put("currency", "XAF");
        Object merchantRef = params.get("merchantReference") != null ? params.get("merchantReference") : params.get("merchant_reference");
        if (merchantRef != null) body.put("merchantReference", String.valueOf(merchantRef));
        if (params.get("description") != null) body.put("description", String.valueOf(params.get("description")));
        Object terminalId = params.get("terminalId") != null ? params.get("terminalId") : params.get("terminal_id");
        if (terminalId != null) body.put("terminalId", String.valueOf(terminalId));
        // expiresInSeconds is parsed from its string form, so 60 or "60" give 60, while 60.0 or
        // "1m" throw NumberFormatException before any request is sent.
        Object expires = params.get("expiresInSeconds") != null ? params.get("expiresInSeconds") : params.get("expires_in_seconds");
        if (expires != null) body.put("expiresInSeconds", Integer.parseInt(String.valueOf(expires)));

        return ResourceEncoding.unwrapData(client.request("POST", "/v1/qr/dynamic", body, headers, hasIdemKey));
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, Object>> listDynamic() {
        // Unpacks the reply the same way as listStatic: only a "data" list produces entries, and
        // non-map items are dropped.
        Map<String, Object> response = client.request("GET", "/v1/qr/dynamic", null, null, true);
        Object data = response.getOrDefault("data", response);
        if (data instanceof List) {
            List<Map<String, Object>> result = new ArrayList<>(((List<?>) data).size());
            for (Object item : (List<Object>) data) {
                if (item instanceof Map) result.add((Map<String, Object>) item);
            }
            return result;
        }
        return List.of();
    }

    public Map<String, Object> getDynamic(String qrId) {
        String path = ResourceEncoding.encodeId(qrId, "qrId");
        return ResourceEncoding.unwrapData(client.request("GET", "/v1/qr/dynamic/" + path, null, null, true));
    }

    /**
     * Sends a POST with no body; the id is the only input.
     */
    public Map<String, Object> cancelDynamic(String qrId) {
        String path = ResourceEncoding.encodeId(qrId, "qrId");
        return ResourceEncoding.unwrapData(client.request("POST", "/v1/qr/dynamic/" + path + "/cancel", null, null, false));
    }

    public String renderDynamicSvg(String qrId) {
        return renderDynamicSvg(qrId, (Map<String, Object>) null);
    }

    public String renderDynamicSvg(String qrId, QrRenderOptions opts) {
        return renderDynamicSvg(qrId, opts != null ? opts.toMap() : null);
    }

    public String renderDynamicSvg(String qrId, Map<String, Object> opts) {
        String path = ResourceEncoding.encodeId(qrId, "qrId");
        String qs = buildRenderQuery(opts);
        return client.requestRaw("GET", "/v1/qr/dynamic/" + path + "/render" + qs, "image/svg+xml", true);
    }

    public byte[] renderDynamicPng(String qrId) {
        return renderDynamicPng(qrId, (Map<String, Object>) null);
    }

    public byte[] renderDynamicPng(String qrId, QrRenderOptions opts) {
        return renderDynamicPng(qrId, opts != null ? opts.toMap() : null);
    }

    public byte[] renderDynamicPng(String qrId, Map<String, Object> opts) {
        String path = ResourceEncoding.encodeId(qrId, "qrId");
        String qs = buildRenderQuery(opts);
        return client.requestBytes("GET", "/v1/qr/dynamic/" + path + "/png" + qs, "image/png", true);
    }

    /**
     * Only format, layout, payload and size are forwarded, in that order, and other keys are
     * ignored; {"size": 300, "color": "red"} yields "?size=300". Null values are skipped here and
     * empty strings in buildQueryString, so options with nothing usable give "".
     */
    private static String buildRenderQuery(Map<String, Object> opts) {
        if (opts == null || opts.isEmpty()) return "";
        Map<String, String> params = new LinkedHashMap<>();
        for (String key : List.of("format", "layout", "payload", "size")) {
            Object value = opts.get(key);
            if (value != null) params.put(key, String.valueOf(value));
        }
        return ResourceEncoding.buildQueryString(params);
    }
}
