/*
 * Creates payment quotes. The three create overloads all lead into the map form, which validates
 * the amount as XAF, rebuilds a body holding only the amount, the currency and the two references,
 * and posts it once. The reply passes through unwrapData.
 */
package com.ixrira.resource;

import com.ixrira.IxriRaAmount;
import com.ixrira.IxriRaClient;
import com.ixrira.exception.IxriRaValidationException;
import com.ixrira.model.QuoteCreateRequest;

import java.util.LinkedHashMap;
import java.util.Map;

/** Ressource des devis de paiement. */
public final class QuotesResource {
    private final IxriRaClient client;

    public QuotesResource(IxriRaClient client) {
        this.client = client;
    }

    public Map<String, Object> create(QuoteCreateRequest params) {
        if (params == null) throw new IxriRaValidationException("QuoteCreateRequest cannot be null.");
        return create(params.toMap());
    }

    /**
     * Shortcut that fixes the currency to XAF; a null merchantReference is left out of the body.
     */
    public Map<String, Object> create(long amount, String merchantReference) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("amount", amount);
        params.put("currency", "XAF");
        if (merchantReference != null) params.put("merchantReference", merchantReference);
        return create(params);
    }

    public Map<String, Object> create(Map<String, Object> params) {
        if (params == null) throw new IxriRaValidationException("Quote parameters cannot be null.");
        Object amountRaw = params.get("amount");
        Object currencyRaw = params.getOrDefault("currency", "XAF");
        // The amount must pass validateXafAmount against the given currency, which defaults to
        // "XAF" when the key is absent. The body always carries XAF.
        long amount = IxriRaAmount.validateXafAmount(amountRaw, currencyRaw != null ? String.valueOf(currencyRaw) : null);

        Map<String, Object> body = new LinkedHashMap<>();
        body.put("amount", amount);
        body.put("currency", "XAF");
        // For both references the camelCase key wins over the snake_case one, and the values are
        // sent as strings.
        Object merchantRef = params.get("merchantReference") != null ? params.get("merchantReference") : params.get("merchant_reference");
        Object clientRef = params.get("clientReference") != null ? params.get("clientReference") : params.get("client_reference");
        if (merchantRef != null) body.put("merchantReference", String.valueOf(merchantRef));
        if (clientRef != null) body.put("clientReference", String.valueOf(clientRef));

        return ResourceEncoding.unwrapData(client.request("POST", "/v1/payment-quotes", body, null, true));
    }
}
