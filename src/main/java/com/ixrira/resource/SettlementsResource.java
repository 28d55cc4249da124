/*
 * Read-only access to settlements: a preview, the list, a single settlement and its readiness.
 * Each is one GET through the shared client, with the reply unwrapped from its "data" envelope.
 */
package com.ixrira.resource;

import com.ixrira.IxriRaClient;

import java.util.Map;

/** Ressource de lecture des règlements. */
public final class SettlementsResource {
    private final IxriRaClient client;

    public SettlementsResource(IxriRaClient client) {
        this.client = client;
    }

    public Map<String, Object> preview() {
        return ResourceEncoding.unwrapData(client.request("GET", "/v1/settlements/preview", null, null, true));
    }

    public Map<String, Object> list() {
        return ResourceEncoding.unwrapData(client.request("GET", "/v1/settlements", null, null, true));
    }

    /**
     * encodeId validates and escapes the id, so a blank id or one containing '/', '\' or '..'
     * throws before any request is made. readiness uses the same check.
     */
    public Map<String, Object> get(String settlementId) {
        String path = ResourceEncoding.encodeId(settlementId, "settlementId");
        return ResourceEncoding.unwrapData(client.request("GET", "/v1/settlements/" + path, null, null, true));
    }

    public Map<String, Object> readiness(String settlementId) {
        String path = ResourceEncoding.encodeId(settlementId, "settlementId");
        return ResourceEncoding.unwrapData(client.request("GET", "/v1/settlements/" + path + "/readiness", null, null, true));
    }
}
