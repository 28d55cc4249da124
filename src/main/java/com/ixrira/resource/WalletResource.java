/*
 * Fetches the wallet with a single GET and returns the reply unwrapped from its "data" envelope
 * when that envelope holds a map.
 */
package com.ixrira.resource;

import com.ixrira.IxriRaClient;

import java.util.Map;

/** Ressource du portefeuille. */
public final class WalletResource {
    private final IxriRaClient client;

    public WalletResource(IxriRaClient client) {
        this.client = client;
    }

    public Map<String, Object> get() {
        return ResourceEncoding.unwrapData(client.request("GET", "/v1/wallet", null, null, true));
    }
}
