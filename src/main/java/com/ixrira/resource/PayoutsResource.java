/*
 * Reads payouts through a shared IxriRaClient, either listing them or fetching one by id, and
 * returns each response after ResourceEncoding.unwrapData.
 */
package com.ixrira.resource;

import com.ixrira.IxriRaClient;

import java.util.Map;

/**
 * Resource class for payout operations.
 */
public final class PayoutsResource {

    private final IxriRaClient client;

    public PayoutsResource(IxriRaClient client) {
        this.client = client;
    }

    /**
     * Lists all payouts.
     */
    public Map<String, Object> list() {
        Map<String, Object> response = client.request("GET", "/v1/payouts", null, null, true);
        return ResourceEncoding.unwrapData(response);
    }

    /**
     * Retrieves a payout by its ID.
     */
    public Map<String, Object> get(String payoutId) {
        // The id is encoded by ResourceEncoding before it is joined into the path, as in the other
        // resources.
        String encodedId = ResourceEncoding.encodeId(payoutId, "payoutId");
        Map<String, Object> response = client.request("GET", "/v1/payouts/" + encodedId, null, null, true);
        return ResourceEncoding.unwrapData(response);
    }
}
