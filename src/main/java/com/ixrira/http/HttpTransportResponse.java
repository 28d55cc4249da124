/*
 * Holds one HTTP response as status, headers and body bytes, the shape an HttpTransport returns.
 * The constructor copies and normalises its inputs, so later changes to the caller's map or array
 * do not show through. Static helpers build responses from text or bytes.
 */
package com.ixrira.http;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Transport-level response shape. Header names are lower-cased; the body is kept as raw bytes
 * and decoded as UTF-8 by {@link #getBodyText()}.
 */
public final class HttpTransportResponse {

    private final int status;
    private final Map<String, String> headers;
    private final byte[] bodyBytes;

    public HttpTransportResponse(int status, Map<String, String> headers, byte[] bodyBytes) {
        this.status = status;
        Map<String, String> normalized = new LinkedHashMap<>();
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                // Entries with a null name or value are dropped. Names are lower-cased, so
                // "Content-Type" and "content-type" merge into one key, and the value seen last in
                // the source map's order wins.
                if (e.getKey() != null && e.getValue() != null) {
                    normalized.put(e.getKey().toLowerCase(), e.getValue());
                }
            }
        }
        this.headers = Collections.unmodifiableMap(normalized);
        // A null body becomes an empty array, so getBodyText returns "" rather than failing.
        this.bodyBytes = bodyBytes != null ? bodyBytes.clone() : new byte[0];
    }

    public static HttpTransportResponse ofText(int status, Map<String, String> headers, String bodyText) {
        byte[] bytes = bodyText != null ? bodyText.getBytes(StandardCharsets.UTF_8) : new byte[0];
        return new HttpTransportResponse(status, headers, bytes);
    }

    public static HttpTransportResponse okJson(String json) {
        // Ready-made 200 JSON response, for use with a mock transport.
        return ofText(200, Map.of("content-type", "application/json"), json);
    }

    public static HttpTransportResponse ofBytes(int status, Map<String, String> headers, byte[] body) {
        return new HttpTransportResponse(status, headers, body);
    }

    public int getStatus() {
        return status;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getBodyBytes() {
        // Returns a copy, so callers cannot change the stored body.
        return bodyBytes.clone();
    }

    public String getBodyText() {
        return new String(bodyBytes, StandardCharsets.UTF_8);
    }
}
