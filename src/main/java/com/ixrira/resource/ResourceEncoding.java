/*
 * Shared helpers for the resource classes: validating and escaping path ids, building query
 * strings, and unwrapping the "data" envelope of JSON replies. All three helpers are static and
 * package-private.
 */
package com.ixrira.resource;

import com.ixrira.exception.IxriRaValidationException;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Outillage interne des ressources de l'API v1 (encodage des chemins, query strings). */
final class ResourceEncoding {
    private ResourceEncoding() {}

    static String encodeId(String id, String name) {
        if (id == null || id.isBlank()) {
            throw new IxriRaValidationException("A non-empty " + name + " is required.");
        }
        // Separators and ".." are rejected, before trimming, so an id cannot add path segments or
        // climb out of its own.
        if (id.contains("/") || id.contains("\\") || id.contains("..")) {
            throw new IxriRaValidationException("Invalid " + name + ": '" + id + "'.");
        }
        // Spaces become %20 rather than the form-style +, so "ab c" encodes to "ab%20c".
        return URLEncoder.encode(id.trim(), StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String buildQueryString(Map<String, String> params) {
        if (params == null || params.isEmpty()) return "";
        StringBuilder qs = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            // Entries with a null key, a null value or an empty value are skipped. The first kept
            // entry gets '?' and later ones get '&'. Spaces stay as '+' here, so {"size": "300",
            // "layout": "a b"} gives "?size=300&layout=a+b".
            if (e.getKey() == null || e.getValue() == null || e.getValue().isEmpty()) continue;
            qs.append(qs.isEmpty() ? '?' : '&')
                    .append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                    .append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return qs.toString();
    }

    /**
     * A null reply gives an immutable empty map, and {"data": {"id": "x"}} gives the inner map
     * itself, not a copy. A reply whose data is missing or not a map, such as a list, is returned
     * whole.
     */
    static Map<String, Object> unwrapData(Map<String, Object> response) {
        if (response == null) return Map.of();
        Object data = response.get("data");
        if (data instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> inner = (Map<String, Object>) data;
            return inner;
        }
        return response;
    }
}
